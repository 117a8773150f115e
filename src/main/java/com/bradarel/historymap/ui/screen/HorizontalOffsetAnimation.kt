/*
 * Moves a horizontal offset toward a target with a spring, suspending until the animation settles
 * or the coroutine is cancelled.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Medium stiffness with medium bounce lets the value overshoot slightly before it settles.
 */
private suspend fun horizontalOffsetAnimation(horizontalOffsetAnimatable: Animatable<Float, AnimationVector1D>, targetPosition: Float) {
    // 回弹动画
    horizontalOffsetAnimatable.animateTo(
        targetValue = targetPosition,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy, // 稍微有点回弹
            stiffness = Spring.StiffnessMedium
        )
    )
}
