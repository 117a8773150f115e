/*
 * Fades the given stamp alpha up to 1 over 300 ms, suspending the calling coroutine until the fade
 * completes.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateStampAlpha(stampAlpha: Animatable<Float, AnimationVector1D>) {
    // A later animateTo on this Animatable cancels this one.
    stampAlpha.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
}
