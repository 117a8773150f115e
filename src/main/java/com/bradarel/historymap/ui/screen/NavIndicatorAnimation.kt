/*
 * Slides the navigation indicator to the selected tab by animating its offset to tab index times
 * item width, over 350 ms with the standard easing token.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.bradarel.historymap.ui.theme.AnimationTokens

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.animateNavIndicator(navIndicatorOffset: Animatable<Float, AnimationVector1D>, navItemWidthPx: MutableFloatState, selectedTabIndex: MutableIntState) {
        if (!(navItemWidthPx.floatValue > 0f)) return
        // Example: tab 2 with 120 px items gives a target of 240.
        val target = selectedTabIndex.intValue * navItemWidthPx.floatValue
        navIndicatorOffset.animateTo(target, tween(350, 0, AnimationTokens.EASE_STANDARD))
}
