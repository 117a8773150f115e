/*
 * Suspends the caller until the ink drop's scale has reached 1.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 墨滴缩放 → 1（600ms） */
suspend fun animateInkDropScale(inkDropScale: Animatable<Float, AnimationVector1D>) {
    // It uses the same 600 ms easing as the icon scale, so the two reach full size together when
    // launched at once.
    inkDropScale.animateTo(1f, animationSpec = tween(600, easing = FastOutSlowInEasing))
}
