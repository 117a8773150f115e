/*
 * Suspends while the given vertical offset eases from its current value to -80 over 500 ms with
 * fast-out-slow-in easing.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun iconExitOffsetYSlide(iconExitOffsetY: Animatable<Float, AnimationVector1D>) {
    iconExitOffsetY.animateTo(-80f, tween(500, easing = FastOutSlowInEasing))
}
