/*
 * Animates the given ring progress value to 1 over 800 ms with ease-in-out timing, returning only
 * once it finishes.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateRingProgress(ringProgress: Animatable<Float, AnimationVector1D>) {
    // Starts from whatever value the Animatable currently holds.
    ringProgress.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
}
