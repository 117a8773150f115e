/*
 * Runs the main WebView screen and checks what it sends to the page. Year changes from the fan
 * menu are stored, kept by Api and posted as onChangeYear. The layers panel posts a base layer
 * change, and a year the server refuses changes nothing. lastMessage unwraps the last
 * window.postMessage call into its JSON, whose content field is itself a JSON string.
 */
package com.bradarel.historymap.ui.screen

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bradarel.historymap.ActivitiesRule
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.advanceUntil
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.SettingsManager
import com.bradarel.historymap.settle
import com.bradarel.historymap.shows
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewScreenWithButtonTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)
    private val activity = activities.launch(ComponentActivity::class.java)
    private val prefs = SettingsManager.getPreferences(activity)
    private var webView: WebView? = null
    private fun lastMessage() = JSONObject(shadowOf(webView).lastEvaluatedJavascript.removePrefix("window.postMessage(").removeSuffix(", '*')"))

    @Test
    fun fanMenuChangesTheYearAndOpensTheLayers() {
        Api.setYear(1000)
        // The screen hands out its WebView through this callback, and the tests read what was
        // evaluated on it through Robolectric's shadow.
        activity.setContent { WebViewScreenWithButton { webView = it } }
        compose.advanceUntil { webView != null && prefs.getInt(GlobalConfig.KEY_YEAR, 0) == 1000 }
        // the first year update starts before the WebView exists, and still reaches the page
        compose.advanceUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("onChangeYear") == true }
        assertEquals(1000, JSONObject(lastMessage().getString("content")).getInt("year"))

        compose.onNodeWithContentDescription("菜单").performClick()
        compose.settle()
        compose.onNodeWithText("穿梭").performClick()
        compose.settle()
        compose.onNodeWithContentDescription("增加年代").performClick()
        compose.advanceUntil { lastMessage().getString("action") == "onChangeYear" && JSONObject(lastMessage().getString("content")).getInt("year") == 1001 }
        assertEquals(1001, Api.getYear())
        assertEquals(1001, prefs.getInt(GlobalConfig.KEY_YEAR, 0))

        // the first tap lands on the year slider's scrim and closes it
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.settle()
        // Handles both outcomes of the first tap, so the test passes whether or not the slider was
        // still open.
        if (!compose.shows("图层")) {
            compose.onNodeWithContentDescription("菜单").performClick()
            compose.settle()
        }
        compose.onNodeWithText("图层").performClick()
        compose.advanceUntil { compose.shows("底图设置") }
        compose.onNodeWithText("暗色底图").performClick()
        // Checked without waiting, so the base layer message is expected to be posted during the
        // click itself.
        assertEquals("onChangeBaseLayer", lastMessage().getString("action"))
        assertEquals("GNOSIS_WORLD_DARK", JSONObject(lastMessage().getString("content")).getString("type"))
    }

    @Test
    fun yearUpdateLeavesTheYearWhenTheServerRefuses() = runBlocking {
        Api.setYear(1000)
        sliderYearUpdate(activity, mutableStateOf(3000), mutableStateOf(WebView(activity)))
        // 3000 lies outside the -7000 to 1948 range the stub server accepts, so it answers with a
        // failure. The half-second sleep gives that call time to return before the checks.
        Thread.sleep(500)
        assertEquals(1000, Api.getYear())
        // 0 is the default passed to getInt, so this shows the year key was never written.
        assertEquals(0, prefs.getInt(GlobalConfig.KEY_YEAR, 0))
    }
}
