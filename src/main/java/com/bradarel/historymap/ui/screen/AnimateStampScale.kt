/*
 * Grows the given stamp scale value to 1 over 400 ms, matching the rotation's duration, and
 * suspends until done.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStampScale(stampScale: Animatable<Float, AnimationVector1D>) {
    // The start size is whatever the caller last set.
    stampScale.animateTo(1f, tween(400, easing = FastOutSlowInEasing))
}
