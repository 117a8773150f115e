/*
 * Fades a card in by animating its alpha to fully opaque over 300 ms with decelerating easing.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.bradarel.historymap.ui.theme.AnimationTokens

/** 卡片淡入 */
private suspend fun animatedCardFadeIn(alpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until the animation finishes.
    alpha.animateTo(1f, animationSpec = tween(durationMillis = 300, easing = AnimationTokens.EASE_DECELERATE))
}
