/*
 * Suspends the calling coroutine while the given alpha eases from its current value up to 1, fully
 * opaque, over 200 ms.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun brushStrokeAlphaFadeIn(brushStrokeAlpha: Animatable<Float, AnimationVector1D>) {
    brushStrokeAlpha.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
}
