/*
 * Turns the given stamp rotation value to -15 over 400 ms and suspends until that turn ends.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStampRotation(stampRotation: Animatable<Float, AnimationVector1D>) {
    // The target is negative here, unlike the other three animations, which target 1.
    stampRotation.animateTo(-15f, tween(400, easing = FastOutSlowInEasing))
}
