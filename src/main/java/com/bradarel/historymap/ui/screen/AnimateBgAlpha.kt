/*
 * Suspends the caller until the given background alpha has faded to zero.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 背景淡出：透明度 → 0（300ms） */
suspend fun animateBgAlpha(bgAlpha: Animatable<Float, AnimationVector1D>) {
    // The tween always lasts 300 ms, whatever alpha the Animatable starts from, and another
    // animateTo on it cancels this one.
    bgAlpha.animateTo(0f, animationSpec = tween(300, easing = FastOutSlowInEasing))
}
