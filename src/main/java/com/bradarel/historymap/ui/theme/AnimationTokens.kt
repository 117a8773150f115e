/*
 * Holds the shared easing curves and enter/exit transitions for sliding panels, scaled popups and
 * full-screen dialogs. Enters use the decelerate or standard curve and run longer, 250 to 350 ms.
 * Exits use the accelerate curve and finish in 200 to 250 ms. The fades use tween's default
 * easing, not these curves.
 */
package com.bradarel.historymap.ui.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically

/**
 * 全应用统一的动画曲线与进出场过渡
 */
object AnimationTokens {
    val EASE_STANDARD: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val EASE_DECELERATE: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val EASE_ACCELERATE: Easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    fun enterSlideUp(): EnterTransition =
        slideInVertically(tween(300, easing = EASE_DECELERATE)) { it } + fadeIn(tween(300))

    fun exitSlideDown(): ExitTransition =
        slideOutVertically(tween(200, easing = EASE_ACCELERATE)) { it } + fadeOut(tween(200))

    fun enterScaleFade(): EnterTransition =
        scaleIn(tween(250, easing = EASE_DECELERATE), initialScale = 0.9f) + fadeIn(tween(250))

    fun exitScaleFade(): ExitTransition =
        scaleOut(tween(200, easing = EASE_ACCELERATE), targetScale = 0.9f) + fadeOut(tween(200))

    /**
     * The dialog starts a quarter of its content height below its place rather than a full height;
     * for a 2000 px tall dialog that is 500 px.
     */
    fun enterFullscreenDialog(): EnterTransition =
        slideInVertically(tween(350, easing = EASE_STANDARD)) { it / 4 } + fadeIn(tween(350))

    fun exitFullscreenDialog(): ExitTransition =
        slideOutVertically(tween(250, easing = EASE_ACCELERATE)) { it / 4 } + fadeOut(tween(250))
}
