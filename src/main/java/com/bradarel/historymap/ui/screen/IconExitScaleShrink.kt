/*
 * Suspends while the given scale eases from its current value to 0.5, half size, over 500 ms with
 * fast-out-slow-in easing.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun iconExitScaleShrink(iconExitScale: Animatable<Float, AnimationVector1D>) {
    iconExitScale.animateTo(0.5f, tween(500, easing = FastOutSlowInEasing))
}
