/*
 * Suspends the caller until the background reveal progress has reached 1.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** 背景展开进度 → 1（800ms，线性） */
suspend fun animateBgRevealProgress(bgRevealProgress: Animatable<Float, AnimationVector1D>) {
    // Linear easing keeps the reveal speed constant, and starting from 0.5 still takes the full
    // 800 ms.
    bgRevealProgress.animateTo(1f, animationSpec = tween(800, easing = LinearEasing))
}
