/*
 * Checks that the splash screen reports completion exactly once, between 2 and 3.5 seconds of
 * animation clock.
 */
package com.bradarel.historymap.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.bradarel.historymap.ActivitiesRule
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTransitionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)

    @Test
    fun splashCallsOnAnimationCompleteOnceItHasPlayed() {
        var completed = 0
        // Turned off before setContent so the animation starts on a clock that moves only by
        // advanceTimeBy, which pins completion between the two checks below.
        compose.mainClock.autoAdvance = false
        activities.launch(ComponentActivity::class.java)
            .setContent { SplashTransitionScreen(onAnimationComplete = { completed++ }) }
        compose.mainClock.advanceTimeBy(2000)
        assertEquals(0, completed)
        compose.mainClock.advanceTimeBy(1500)
        assertEquals(1, completed)
    }
}
