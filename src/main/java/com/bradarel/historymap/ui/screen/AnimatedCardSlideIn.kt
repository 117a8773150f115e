/*
 * Slides a card into place by animating its vertical offset to 0 over 300 ms with decelerating
 * easing.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.bradarel.historymap.ui.theme.AnimationTokens

/** 卡片上滑入场 */
private suspend fun animatedCardSlideIn(offsetY: Animatable<Float, AnimationVector1D>) {
    // The start offset comes from the caller.
    offsetY.animateTo(0f, animationSpec = tween(durationMillis = 300, easing = AnimationTokens.EASE_DECELERATE))
}
