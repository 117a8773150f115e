/*
 * Suspends while the given alpha eases down to 0, fully transparent, over 600 ms, starting from
 * whatever value it currently holds.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun ringExitAlphaFadeOut(ringExitAlpha: Animatable<Float, AnimationVector1D>) {
    ringExitAlpha.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
}
