/*
 * Animates a panel height state toward a target by passing the state, target and a spring to
 * animatePanelHeight.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

private suspend fun panelHeightAnimation(panelHeightValue: MutableFloatState, targetValue: Float) {
    // Low bounce allows less overshoot than the medium bounce used for the horizontal offset.
    animatePanelHeight(
        panelHeightState = panelHeightValue,
        targetValue = targetValue,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioLowBouncy,
            stiffness = Spring.StiffnessMedium
        )
    )
}
