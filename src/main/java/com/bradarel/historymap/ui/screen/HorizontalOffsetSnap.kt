/*
 * Jumps a horizontal offset to an already-clamped value with no animation, stopping any animation
 * still running.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun horizontalOffsetSnap(horizontalOffsetAnimatable: Animatable<Float, AnimationVector1D>, clampedOffset: Float) {
    horizontalOffsetAnimatable.snapTo(clampedOffset)
}
