/*
 * Suspends while the given progress value eases to 1 over 600 ms; a later animateTo on the same
 * Animatable cancels this call.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun brushStrokeProgressFill(brushStrokeProgress: Animatable<Float, AnimationVector1D>) {
    brushStrokeProgress.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
}
