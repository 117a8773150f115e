/*
 * Tests the side panels and shared sheet widgets one at a time against the stub server. The tests
 * cover year stepping and typed years with their range limits, the experiment entries, and dialogs
 * that leave no window when hidden. They also cover the bottom sheet's peek and expanded heights,
 * the wide-screen panel's side docking, settings that are stored and posted, haptics that can be
 * turned off, and the guide's dismiss button. All panels share one detached WebView, whose last
 * evaluated script lastMessage unwraps into the posted JSON.
 */
package com.bradarel.historymap.ui.screen.panel

import android.content.Context
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.advanceUntil
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.HapticType
import com.bradarel.historymap.common.SettingsManager
import com.bradarel.historymap.common.rememberHapticFeedbackManager
import com.bradarel.historymap.settle
import com.bradarel.historymap.shows
import com.bradarel.historymap.ui.screen.GuideScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.ui.screen.AnimatedDialog
import com.bradarel.historymap.ui.screen.AnimatedOverlay
import com.bradarel.historymap.ui.screen.BottomSheetScaffold
import com.bradarel.historymap.ui.screen.detectPanelDrag
import com.bradarel.historymap.ui.screen.rememberBottomSheetScaffoldState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.bradarel.historymap.ActivitiesRule
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PanelsTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)
    private val activity = activities.launch(ComponentActivity::class.java)
    private val webView = WebView(activity)
    /**
     * Strips the window.postMessage( wrapper and its '*' target argument, leaving JSON with action
     * and content, where content holds another JSON string.
     */
    private fun lastMessage() = JSONObject(shadowOf(webView).lastEvaluatedJavascript.removePrefix("window.postMessage(").removeSuffix(", '*')"))
    private fun savedYear() = SettingsManager.getPreferences(activity).getInt(GlobalConfig.KEY_YEAR, 0)

    @Test
    fun yearStepsStopAtTheRangeEndsAndReachThePage() {
        Api.setYear(GlobalConfig.yearMax)
        activity.setContent { TimeSettingsContent(webView, activity) }
        // At the top of the range the increase button is disabled. The test expects yearMax to be
        // 1948, since one step down gives 1947.
        compose.onNodeWithContentDescription("增加年代").assertIsNotEnabled()
        compose.onNodeWithContentDescription("减少年代").performClick()
        // Waits on both conditions, since the stored year alone does not show that the page was
        // told.
        compose.advanceUntil { savedYear() == 1947 && shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals(1947, Api.getYear())
        assertEquals("onChangeYear", lastMessage().getString("action"))
        assertEquals(1947, JSONObject(lastMessage().getString("content")).getInt("year"))

        compose.onNodeWithContentDescription("编辑年代").performClick()
        compose.settle()
        compose.onNode(hasSetTextAction()).performTextReplacement("-8000")
        compose.onNodeWithText("确定").performClick()
        compose.settle()
        // -8000 is below the range, so the dialog stays open with the hint. Its bounds match the
        // -7000..1948 range the stub server checks.
        compose.onNodeWithText("请输入 -7000 到 1948 之间的年份").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("-7000")
        compose.onNodeWithText("确定").performClick()
        compose.advanceUntil { savedYear() == -7000 }
        // -7000 is the lower end, so once it is saved the decrease button is disabled as well.
        compose.onNodeWithContentDescription("减少年代").assertIsNotEnabled()
    }

    @Test
    fun experimentEntriesOpenTheirPagesOrSayNotYet() {
        activity.setContent { ExperimentContent(webView) }
        // The icon's description is merged into the clickable row, so the unmerged tree is
        // searched to measure the icon itself.
        compose.onNodeWithContentDescription("全网找图", useUnmergedTree = true).assertWidthIsEqualTo(24.dp)
        compose.onNodeWithText("全网找图").performClick()
        compose.advanceUntil { compose.shows("搜索地图图片") }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.advanceUntil { !compose.shows("搜索地图图片") }
        compose.onNodeWithText("史书今日").performClick()
        // 星期 is part of the weekday label in the stub's today data, so seeing it shows the
        // today-in-history page loaded.
        compose.advanceUntil { compose.shows("星期", substring = true) }
        compose.onNodeWithContentDescription("返回").performClick()
        for (label in listOf("一周考古", "程序历史", "历史荐影", "学史好书")) {
            // The wait covers the list coming back after the back press above.
            compose.advanceUntil { compose.shows(label) }
            compose.onNodeWithText(label).performClick()
            // There is no wait before reading the toast, so the not-yet-open entries are expected
            // to show it during the click.
            assertEquals("「$label」暂未开放", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun hiddenDialogsLeaveNoWindowBehind() {
        var visible by mutableStateOf(false)
        activity.setContent {
            AnimatedDialog(visible = visible, onDismissRequest = {}) { Text("对话框") }
            AnimatedOverlay(visible = visible, onDismiss = {}) { Text("覆层") }
        }
        compose.settle()
        // While hidden, neither widget may hold a dialog window, not even an empty one.
        compose.onAllNodes(isDialog()).assertCountEquals(0)
        visible = true
        compose.advanceUntil { compose.shows("对话框") && compose.shows("覆层") }
        visible = false
        // Waited for rather than checked at once, so the exit animation can finish before both
        // windows must be gone.
        compose.advanceUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun bottomSheetPeeksAtTheBottomAndStaysExpanded() {
        activity.setContent {
            BottomSheetScaffold(rememberBottomSheetScaffoldState(), sheetContent = {
                Text("底部表单", Modifier.fillMaxWidth().height(300.dp))
            }, content = { Box(Modifier.fillMaxSize().testTag("map")) })
        }
        compose.settle()
        val bottom = compose.onNodeWithTag("map").getBoundsInRoot().bottom
        // collapsed: only the 56dp peek shows above the bottom edge (the handle row takes 20dp of it)
        compose.onNodeWithText("底部表单").assertTopPositionInRootIsEqualTo(bottom - 56.dp + 20.dp)
        // Dragging upward by 300dp, the text's own height, from just inside its top edge pulls the
        // sheet open.
        compose.onNodeWithText("底部表单").performTouchInput { swipeUp(startY = 10f, endY = 10f - 300.dp.toPx()) }
        compose.settle()
        // A second settle checks that the sheet stays at the expanded position after the first
        // round of animation ends.
        compose.settle()
        // Expanded, the 300dp text ends at the bottom edge, so its top is 300dp above it. With the
        // 20dp handle row, the whole sheet is 320dp tall.
        compose.onNodeWithText("底部表单").assertTopPositionInRootIsEqualTo(bottom - 300.dp)
    }

    @Test
    fun wideScreenPanelSnapsToTheSideItIsReleasedOn() {
        // Owned by the test so the docked position can be read after the drag handler animates it.
        val offset = Animatable(0f)
        val onLeft = mutableStateOf(false)
        activity.setContent {
            val scope = rememberCoroutineScope()
            val horizontalOffset = remember { derivedStateOf { offset.value.dp } }
            Box(Modifier.fillMaxSize().testTag("panel").pointerInput(Unit) {
                detectPanelDrag(VelocityTracker(), mutableStateOf(false), mutableStateOf(null), mutableFloatStateOf(0f), mutableFloatStateOf(0f),
                    true, 400f, 1000f, scope, emptyMap(), emptyMap(), emptyMap(), this, horizontalOffset, onLeft, offset, mutableFloatStateOf(400f), mutableIntStateOf(0))
            })
        }
        // released 50dp left of the centre: the panel docks left
        compose.onNodeWithTag("panel").performTouchInput { swipeLeft(centerX, centerX - 50.dp.toPx()) }
        // abs lets the wait end at either side's resting offset, so a dock to the wrong side fails
        // the asserts below instead of timing out.
        compose.advanceUntil { kotlin.math.abs(offset.value) == 300f }
        assertTrue(onLeft.value)
        assertEquals(-300f, offset.value)
    }

    /**
     * Counts haptic feedback requests and reports them as performed, without calling View's own
     * implementation.
     */
    class CountingView(context: Context) : View(context) {
        var feedbacks = 0
        override fun performHapticFeedback(feedbackConstant: Int): Boolean = true.also { feedbacks++ }
    }

    @Test
    fun settingsAreStoredAndSentAndHapticsCanBeOff() {
        SettingsManager.initializeIfNeeded(activity)
        val view = CountingView(activity)
        // Provides the counting view as LocalView, through which the test expects
        // rememberHapticFeedbackManager to request feedback. The click has no indication.
        val probe = @androidx.compose.runtime.Composable {
            CompositionLocalProvider(LocalView provides view) {
                val haptic = rememberHapticFeedbackManager()
                Text("probe", Modifier.clickable(remember { MutableInteractionSource() }, null) { haptic(HapticType.CONFIRM) })
            }
        }
        activity.setContent { AboutContent({}, {}, activity, webView); probe() }
        compose.onNodeWithText("probe").performClick()
        // A count of one shows that the confirm haptic reached the view while haptics are on.
        assertEquals(1, view.feedbacks)

        // performSemanticsAction runs the click action directly instead of injecting a touch at
        // the node's centre.
        compose.onNodeWithText("天空盒").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("天空盒").assertExists()
        // The test expects the sky box to start enabled, so one tap turns it off. Both the saved
        // value and the posted onChangeSettings message are checked.
        compose.advanceUntil { !SettingsManager.getEnableSkyBox(activity) }
        val sent = JSONObject(lastMessage().getString("content"))
        assertEquals("onChangeSettings", lastMessage().getString("action"))
        assertFalse(sent.getBoolean("enableSkyBox"))

        compose.onNodeWithText("关闭").performSemanticsAction(SemanticsActions.OnClick)
        // The -1 default makes a missing key fail the check instead of matching a stored value.
        assertEquals(GlobalConfig.HAPTIC_STRENGTH_OFF, SettingsManager.getPreferences(activity).getInt(GlobalConfig.KEY_HAPTIC_STRENGTH, -1))
        // A fresh composition without AboutContent. The count staying at 1 shows that the click
        // made no feedback once strength is off.
        activity.setContent { probe() }
        compose.onNodeWithText("probe").performClick()
        assertEquals(1, view.feedbacks)
    }

    @Test
    fun guideButtonDismisses() {
        var shown by mutableStateOf(true)
        activity.setContent { if (shown) GuideScreen(onDismiss = { shown = false }) }
        // Confirms the guide is composed before the button is tapped.
        compose.onNodeWithContentDescription("Guide Image 0").assertExists()
        compose.onNodeWithText("开始探索之旅！").performClick()
        compose.advanceUntil { !compose.shows("开始探索之旅！") }
        // Only the button's onDismiss sets shown to false.
        assertFalse(shown)
    }
}
