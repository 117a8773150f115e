/*
 * Suspends the caller until the ring's alpha has reached 0.8, which leaves it slightly
 * translucent.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 圆环透明度 → 0.8（300ms） */
suspend fun animateRingAlpha(ringAlpha: Animatable<Float, AnimationVector1D>) {
    // The target is 0.8, not 1, so this call never makes the ring fully opaque.
    ringAlpha.animateTo(0.8f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
