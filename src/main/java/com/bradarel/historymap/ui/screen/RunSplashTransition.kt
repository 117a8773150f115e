/*
 * Drives a timed splash sequence: the function suspends through fixed delays and, after each,
 * launches child coroutines in its receiver scope that animate the passed Animatable values.
 * Delays add up, so each stage starts at a fixed offset from the call, not when earlier animations
 * end. The caller owns every Animatable; this code only starts their animations.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Execute the splash transition animation sequence
 */
suspend fun CoroutineScope.runSplashTransition(
    onAnimationComplete: () -> Unit,
    // Animation states
    inkDropAlpha: Animatable<Float, AnimationVector1D>,
    inkDropScale: Animatable<Float, AnimationVector1D>,
    iconAlpha: Animatable<Float, AnimationVector1D>,
    iconScale: Animatable<Float, AnimationVector1D>,
    ringAlpha: Animatable<Float, AnimationVector1D>,
    ringProgress: Animatable<Float, AnimationVector1D>,
    stampAlpha: Animatable<Float, AnimationVector1D>,
    stampScale: Animatable<Float, AnimationVector1D>,
    stampRotation: Animatable<Float, AnimationVector1D>,
    brushStrokeAlpha: Animatable<Float, AnimationVector1D>,
    brushStrokeProgress: Animatable<Float, AnimationVector1D>,
    ringExitScale: Animatable<Float, AnimationVector1D>,
    ringExitAlpha: Animatable<Float, AnimationVector1D>,
    iconExitScale: Animatable<Float, AnimationVector1D>,
    iconExitAlpha: Animatable<Float, AnimationVector1D>,
    iconExitOffsetY: Animatable<Float, AnimationVector1D>,
    stampExitAlpha: Animatable<Float, AnimationVector1D>,
    brushExitAlpha: Animatable<Float, AnimationVector1D>,
    bgRevealProgress: Animatable<Float, AnimationVector1D>,
    bgAlpha: Animatable<Float, AnimationVector1D>
) {
    // Stage 1: Initialization
    delay(100)

    // Parallel animations
    launch {
        // Launched children run in the receiver scope, so the function goes straight on to the
        // next delay; this first stage starts 100 ms after the call.
        inkDropAlphaFadeIn(inkDropAlpha)
    }
    launch {
        animateInkDropScale(inkDropScale)
    }

    // Stage 2: Icon fade in
    delay(300)
    // Starts at 400 ms (100 + 300), so the icon may overlap the ink drop.
    launch {
        animateIconAlpha(iconAlpha)
    }
    launch {
        animateIconScale(iconScale)
    }

    // Stage 3: Ring
    delay(200)
    // The ring starts at 600 ms, the stamp at 1000 ms and the brush at 1200 ms.
    launch {
        animateRingAlpha(ringAlpha)
    }
    launch {
        animateRingProgress(ringProgress)
    }

    // Stage 4: Stamp display
    delay(400)
    launch {
        animateStampAlpha(stampAlpha)
    }
    launch {
        animateStampScale(stampScale)
    }
    launch {
        animateStampRotation(stampRotation)
    }

    // Stage 5: Brush stroke
    delay(200)
    launch {
        brushStrokeAlphaFadeIn(brushStrokeAlpha)
    }
    launch {
        brushStrokeProgressFill(brushStrokeProgress)
    }

    // Stage 6: Element exit
    delay(600)
    
    // Ring exit
    launch {
        // Exits start at 1800 ms, while entry animations may still be running.
        ringExitScaleGrow(ringExitScale)
    }
    launch {
        ringExitAlphaFadeOut(ringExitAlpha)
    }

    // Staggers the icon exit 100 ms after the ring exit; the stamp and brush exits also start at
    // 1900 ms.
    delay(100)

    // Icon exit
    launch {
        iconExitScaleShrink(iconExitScale)
    }
    launch {
        iconExitAlphaFadeOut(iconExitAlpha)
    }
    launch {
        iconExitOffsetYSlide(iconExitOffsetY)
    }

    // Stamp and brush exit
    launch {
        animateStampExitAlpha(stampExitAlpha)
    }
    launch {
        animateBrushExitAlpha(brushExitAlpha)
    }

    // Stage 7: Transition reveal
    delay(100)

    launch {
        animateBgRevealProgress(bgRevealProgress)
    }
    // Background alpha starts 500 ms after the reveal, at 2500 ms.
    delay(500)
    launch {
        animateBgAlpha(bgAlpha)
    }

    // Complete
    delay(400)
    // Runs at 2900 ms without joining any launched coroutine. If the scope is cancelled first,
    // delay throws and this is never called.
    onAnimationComplete()
}
