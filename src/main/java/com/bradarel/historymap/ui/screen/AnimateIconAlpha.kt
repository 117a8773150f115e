/*
 * Suspends the caller until the icon's alpha is fully opaque.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 图标淡入：透明度 → 1（500ms） */
suspend fun animateIconAlpha(iconAlpha: Animatable<Float, AnimationVector1D>) {
    // The 500 ms tween starts from whatever alpha the Animatable holds before this call.
    iconAlpha.animateTo(1f, animationSpec = tween(500, easing = FastOutSlowInEasing))
}
