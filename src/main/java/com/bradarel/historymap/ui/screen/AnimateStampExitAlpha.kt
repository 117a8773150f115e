/*
 * Suspends the caller until the stamp's exit alpha has faded to zero.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 印章退出：透明度 → 0（300ms） */
suspend fun animateStampExitAlpha(stampExitAlpha: Animatable<Float, AnimationVector1D>) {
    // It uses the same 300 ms FastOutSlowIn timing as the brush and background fades, so fades
    // launched together end together.
    stampExitAlpha.animateTo(0f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
