/*
 * Suspends while the given alpha eases down to 0, fully transparent, over 500 ms, starting from
 * whatever value it currently holds.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun iconExitAlphaFadeOut(iconExitAlpha: Animatable<Float, AnimationVector1D>) {
    iconExitAlpha.animateTo(0f, tween(500, easing = FastOutSlowInEasing))
}
