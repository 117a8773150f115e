/*
 * Suspends while the given alpha eases from its current value up to 1, fully opaque, over 300 ms
 * with fast-out-slow-in easing.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun inkDropAlphaFadeIn(inkDropAlpha: Animatable<Float, AnimationVector1D>) {
    inkDropAlpha.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
}
