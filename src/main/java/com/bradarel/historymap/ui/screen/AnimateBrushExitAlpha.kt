/*
 * Suspends the caller until the brush's exit alpha has faded to zero, hiding it.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 毛笔退出：透明度 → 0（300ms） */
suspend fun animateBrushExitAlpha(brushExitAlpha: Animatable<Float, AnimationVector1D>) {
    // FastOutSlowInEasing does most of the fade early and slows into the last part of the 300 ms.
    brushExitAlpha.animateTo(0f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
