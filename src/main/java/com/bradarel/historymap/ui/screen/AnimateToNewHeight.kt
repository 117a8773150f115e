/*
 * Springs a panel height held in a MutableFloatState toward a new Dp height, with a fixed,
 * slightly bouncy spring.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Dp

// 以弹簧动画将面板高度过渡到新的高度
private suspend fun animateToNewHeight(
    newHeight: Dp,
    panelHeightValue: MutableFloatState
) {
    val animationSpec = spring<Float>(
        dampingRatio = 0.75f,  // 阻尼比，小于1会产生一些晃动效果
        stiffness = 1500f     // 刚度，越高动画越快
    )
    // The target is the plain dp number from Dp.value, not pixels.
    animatePanelHeight(panelHeightValue, newHeight.value, animationSpec)
}
