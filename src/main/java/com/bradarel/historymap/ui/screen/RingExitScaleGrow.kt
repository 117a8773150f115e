/*
 * Suspends while the given scale eases from its current value to 2.5, two and a half times size,
 * over 600 ms.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun ringExitScaleGrow(ringExitScale: Animatable<Float, AnimationVector1D>) {
    ringExitScale.animateTo(2.5f, tween(600, easing = FastOutSlowInEasing))
}
