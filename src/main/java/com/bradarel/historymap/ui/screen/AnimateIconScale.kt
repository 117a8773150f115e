/*
 * Suspends the caller until the icon's scale has reached its natural size of 1.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 图标缩放 → 1（600ms） */
suspend fun animateIconScale(iconScale: Animatable<Float, AnimationVector1D>) {
    // Scale moves from its current value to 1 over 600 ms, so a value above 1 shrinks back instead
    // of growing.
    iconScale.animateTo(1f, animationSpec = tween(600, easing = FastOutSlowInEasing))
}
