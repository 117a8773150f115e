/*
 * Suspends while it animates the float in panelHeightState from its current value to targetValue
 * with the given spec, writing each frame's value back so readers recompose. Cancelling the
 * calling coroutine stops it at the last value written.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState

// 以给定动画把面板高度（dp 数值）从当前值过渡到 targetValue
suspend fun animatePanelHeight(
    panelHeightState: MutableFloatState,
    targetValue: Float,
    animationSpec: AnimationSpec<Float>
) {
    animate(panelHeightState.floatValue, targetValue, animationSpec = animationSpec) { value, _ ->
        panelHeightState.floatValue = value
    }
}
