/*
 * Drives MainActivity end to end under Robolectric against the StubServer that StubServerRule
 * starts, with the compose clock advanced by hand through advanceUntil and settle. Each test
 * either launches straight into the privacy agreement or goes through home, which stores the
 * agreement first and waits until the home panel shows and WebApi.webView exists. Messages sent to
 * the map page are read back from the WebView shadow's last evaluated script. An assertion on a
 * message must therefore come right after the action that posts it. Every rule's before runs ahead
 * of the test body, so the server is up and GlobalConfig points at it before any activity is
 * launched.
 */
package com.bradarel.historymap

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.SettingsManager
import com.bradarel.historymap.common.WebApi
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app as its users run it: MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)
    /**
     * These are the same preferences the activity reads at startup, so values written here before
     * a launch are what it restores.
     */
    private val prefs = SettingsManager.getPreferences(ApplicationProvider.getApplicationContext())

    /**
     * Activities go through ActivitiesRule so each one is paused, stopped and destroyed after the
     * test and leaves no composition running.
     */
    private fun launch(intent: Intent? = null): MainActivity = activities.launch(MainActivity::class.java, intent)

    /**
     * commit rather than apply makes the agreed flag a synchronous write, so the activity already
     * sees it during setup and skips the dialog. The wait then also requires WebApi.webView, which
     * lastMessage and several tests dereference.
     */
    private fun home(intent: Intent? = null): MainActivity {
        prefs.edit().putBoolean(GlobalConfig.KEY_PRIVACY_AGREED, true).commit()
        return launch(intent).also { compose.advanceUntil { compose.shows("穿梭") && WebApi.webView != null } }
    }

    /**
     * WebApi wraps every message as window.postMessage(<json>, '*'), so stripping that prefix and
     * suffix leaves an object with action and content. content is itself a JSON string that
     * callers parse a second time.
     */
    private fun lastMessage(): JSONObject {
        val script = shadowOf(WebApi.webView).lastEvaluatedJavascript
        return JSONObject(script.removePrefix("window.postMessage(").removeSuffix(", '*')"))
    }

    /**
     * The bitmap takes the decor view's size. Idling the main looper lets the PixelCopy request,
     * whose callback is posted to the main handler, finish before the bitmap is compressed into
     * target/screenshots as a full-quality PNG.
     */
    private fun screenshot(window: android.view.Window, name: String) {
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screenshots").mkdirs()
        FileOutputStream("target/screenshots/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Also the start command: agreement, splash and home, each written to target/screenshots. */
    @Test
    fun firstLaunchAgreesThenSplashThenHome() {
        val activity = launch()
        compose.advanceUntil { compose.shows("同意") }
        // The agreement is shown in a dialog, so the dialog's own window is captured rather than
        // the activity's.
        screenshot(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!, "1-agreement")
        compose.onNodeWithText("同意").performClick()
        compose.advanceUntil { prefs.getBoolean(GlobalConfig.KEY_PRIVACY_AGREED, false) }
        // Five settle calls move the hand-driven clock 1500 ms (5 × 300) and drain the looper each
        // time, so the splash is drawn when captured.
        repeat(5) { compose.settle() }
        screenshot(activity.window, "2-splash")
        compose.advanceUntil { listOf("地图", "穿梭", "实验", "关于").all { compose.shows(it) } }
        // After all four home tabs show, one more second of compose time passes before the home
        // screenshot.
        compose.mainClock.advanceTimeBy(1000)
        screenshot(activity.window, "3-home")

        // A second launch with the agreement already stored must not bring the dialog back,
        // checked by the disagree button's absence.
        launch()
        compose.mainClock.advanceTimeBy(300)
        assertTrue(!compose.shows("不同意"))
    }

    @Test
    fun disagreeFinishes() {
        val activity = launch()
        compose.advanceUntil { compose.shows("不同意") }
        compose.onNodeWithText("不同意").performClick()
        // The activity is finishing straight after the click, with no clock advance in between.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startRestoresYearAndLabelsAndLogsIn() {
        // The year 1368 and the city-label flag are stored before launch, so the asserts show the
        // activity loaded both into Api at startup.
        prefs.edit().putInt(GlobalConfig.KEY_YEAR, 1368).putBoolean(GlobalConfig.KEY_CITY, true).commit()
        home()
        assertEquals(1368, Api.getYear())
        assertTrue(Api.getLabelCity())
        // stub.server.requests records request paths, so this waits until the login call has
        // actually reached the server.
        compose.advanceUntil { "/android/api/login" in stub.server.requests }
        // the year's announcement runs across the map
        compose.advanceUntil { compose.shows("明清至近代", substring = true) }
        // the session the login opened is for the saved year
        assertEquals("明清至近代：大一统王朝的最后篇章。", await<String> { Api.getAnnos(ApplicationProvider.getApplicationContext(), 0, it) })
    }

    @Test
    fun searchShowsTipsThenResultsAndFliesTheMap() {
        home()
        // Typing one character and settling lets the input reach the tips request; the tip row
        // appears once the answer is in.
        compose.onNode(hasSetTextAction()).performTextInput("洛")
        compose.settle()
        compose.advanceUntil { compose.shows("洛水") }
        // The IME action submits the search, and the result rows then show their type text.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.advanceUntil { compose.shows("river") }
        compose.onNodeWithText("洛阳").performClick()
        compose.settle()
        // Tapping a result posts onFlyTo with the result's coordinates; x arrives as the string
        // 112.45, the same value ApiTest reads from the search results.
        assertEquals("onFlyTo", lastMessage().getString("action"))
        assertEquals("112.45", JSONObject(lastMessage().getString("content")).getString("x"))
    }

    @Test
    fun labelSwitchIsSavedAndANumberChangesTheYear() {
        home()
        // Toggling the label switch does two things: it posts onToggleLayer to the page, and it
        // saves the flag in preferences and in Api.
        compose.onNodeWithText("主要城市").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("onToggleLayer", lastMessage().getString("action"))
        assertTrue(prefs.getBoolean(GlobalConfig.KEY_CITY, false))
        assertTrue(Api.getLabelCity())

        // An all-digit entry is taken as a year: submitting 618 stores it and posts onChangeYear,
        // and no search runs.
        compose.onNode(hasSetTextAction()).performTextInput("618")
        compose.settle()
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.advanceUntil { prefs.getInt(GlobalConfig.KEY_YEAR, 0) == 618 && lastMessage().getString("action") == "onChangeYear" }
        assertEquals(618, Api.getYear())
    }

    @Test
    fun sharedLinkOpensThereWithTheYearClamped() {
        // The link's year 3000 is above GlobalConfig.yearMax, so the activity clamps it to the
        // maximum. The link's position is posted as onChangeLoc, with lng as a string.
        home(Intent(Intent.ACTION_VIEW, Uri.parse("https://historymap.example/explore?year=3000&lng=110.5&lat=30.2&zoom=6")))
        assertEquals(GlobalConfig.yearMax, Api.getYear())
        assertEquals("onChangeLoc", lastMessage().getString("action"))
        assertEquals("110.5", JSONObject(lastMessage().getString("content")).getString("lng"))
    }

    @Test
    fun mapPageIsServedFromAssetsAndTalksBack() {
        val activity = home()
        val webView = WebApi.webView!!
        val client = shadowOf(webView).webViewClient
        // A minimal request for the index URL, so the client's interception can be called directly
        // without loading a page.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(GlobalConfig.uriIndex)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client answers the index URL itself with an HTML response whose body contains the
        // explore element. The non-null assertion fails the test if the request is not
        // intercepted.
        val page = client.shouldInterceptRequest(webView, request)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().toString(Charsets.UTF_8).contains("id=\"explore\""))
        // Once the page finishes, the client evaluates a script that sets the height of the
        // explore element.
        client.onPageFinished(webView, GlobalConfig.uriIndex)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("getElementById('explore').style.height"))

        // setMapInfo takes JSON with every field as a string and updates WebApi.currLocation.
        activity.setMapInfo("{\"year\":\"960\",\"lng\":\"114.3\",\"lat\":\"34.8\",\"zoom\":\"7\"}")
        assertEquals("114.3", WebApi.currLocation.lng)
        // set3DMode is called from another thread. As CommonTest shows, the change is posted to
        // the main looper, which advanceUntil idles, and only then does the toggle offer switching
        // to 2D.
        val worker = Thread { activity.set3DMode(true) }
        worker.start(); worker.join()
        compose.advanceUntil { compose.onAllNodesWithContentDescriptionExists("切换到2D") }
        assertTrue(GlobalConfig.is3DMode())
        // GlobalConfig is process-wide, so the 3D mode is switched back off here to keep it out of
        // later tests.
        GlobalConfig.set3DMode(false)
    }

    @Test
    fun mapTapTogglesThePanel() {
        home()
        val webView = WebApi.webView!!
        // Two taps at the same point, 500 ms apart, each a down and an up 50 ms later. The first
        // tap hides the home panel and the second brings it back.
        val now = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        compose.advanceUntil { !compose.shows("穿梭") }
        webView.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 500, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(now + 500, now + 550, MotionEvent.ACTION_UP, 10f, 10f, 0))
        compose.advanceUntil { compose.shows("穿梭") }
    }

    @Test
    fun textSizeReachesTheDialogScreens() {
        home()
        // textSize opens the about tab, sets the slider through its SetProgress action, waits
        // until the label shows the new scale, then returns to the experiment tab.
        fun textSize(size: Float) {
            compose.onNodeWithText("关于").performClick()
            compose.advanceUntil { compose.shows("文字大小", substring = true) }
            // The first node offering SetProgress is the slider this drives; the lambda passes the
            // wanted scale to the action.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(size) }
            compose.advanceUntil { compose.shows("文字大小：$size") }
            compose.onNodeWithText("实验").performClick()
        }
        // the font size times the font scale of a text's layout, in the screen that an entry opens
        fun sizeIn(entry: String, text: String): Float {
            compose.mainClock.advanceTimeBy(1000) // the panel's height settles
            compose.onNodeWithText(entry).performClick()
            compose.advanceUntil { compose.shows(text, substring = true) }
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list with the node's current layout. The product of
            // font size and font scale is compared, so the check holds whichever of the two
            // carries the user's scale.
            compose.onAllNodesWithText(text, substring = true)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            // Going back and waiting until the text is gone leaves the experiment list ready for
            // the next entry.
            compose.onNodeWithContentDescription("返回").performClick()
            compose.advanceUntil { !compose.shows(text, substring = true) }
            return layouts[0].layoutInput.let { it.style.fontSize.value * it.density.fontScale }
        }
        compose.onNodeWithText("实验").performClick()
        // The baselines are taken at the default scale, before textSize is ever called.
        val today = sizeIn("史书今日", "星期")
        val search = sizeIn("全网找图", "热门搜索")
        textSize(1.5f)
        // At scale 1.5 each screen's text must be 1.5 times its baseline, within 0.01. Setting 1.0
        // afterwards must bring it back to the baseline.
        assertEquals(today * 1.5f, sizeIn("史书今日", "星期"), 0.01f)
        assertEquals(search * 1.5f, sizeIn("全网找图", "热门搜索"), 0.01f)
        textSize(1.0f)
        assertEquals(today, sizeIn("史书今日", "星期"), 0.01f)
    }
}
