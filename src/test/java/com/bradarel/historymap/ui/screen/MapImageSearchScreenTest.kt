/*
 * Drives the map image search screen against the stub server. A typed query pages through results
 * until the server reports no more, and downloads are queued with a duplicate check. A hot word or
 * a history entry starts a search that is recorded and can be repeated. Each test composes a fresh
 * screen in open, and tearDown empties the download queue so that a map queued here is not already
 * queued in the next test.
 */
package com.bradarel.historymap.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.advanceUntil
import com.bradarel.historymap.common.SearchHistoryManager
import com.bradarel.historymap.common.SearchHotsManager
import com.bradarel.historymap.resetDownloads
import com.bradarel.historymap.shows
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.bradarel.historymap.ActivitiesRule
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapImageSearchScreenTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)
    private val activity = activities.launch(ComponentActivity::class.java)

    @Before
    fun open() {
        // Runs before setContent so the screen's first composition finds no hot words cached by an
        // earlier test.
        SearchHotsManager.clearCache(activity)
        activity.setContent { MapImageSearchScreen(onBack = {}) }
    }

    @After
    fun tearDown() = resetDownloads()

    @Test
    fun searchPagesToTheEndAndAddsToDownloads() {
        compose.onNodeWithText("搜索地图图片").performTextInput("图")
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.advanceUntil { compose.shows("大明舆地图") }
        // Index 19 is expected to be the last row of the first page, so reaching it should make
        // the screen ask for the next page, which is counted below as a second /search/map
        // request.
        compose.onNode(hasScrollAction()).performScrollToIndex(19)
        val mapSearches = { stub.server.requests.count { it == "/android/api/search/map" } }
        compose.advanceUntil { mapSearches() == 2 }
        compose.onNode(hasScrollAction()).performScrollToIndex(24)
        compose.advanceUntil { compose.shows("江防图") }
        // the last page said there is no more
        compose.mainClock.advanceTimeBy(1000)
        // A full second of further clock time gives any extra page load a chance to start, so the
        // count staying at 2 shows the screen obeys hasMore being false.
        assertEquals(2, mapSearches())

        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNodeWithContentDescription("下载 大明舆地图").performClick()
        compose.advanceUntil { ShadowToast.getTextOfLatestToast() == "已添加到下载队列" }
        // another map is no duplicate, the same one is
        compose.onNode(hasScrollAction()).performScrollToIndex(3)
        compose.onNodeWithContentDescription("下载 华夷图").performClick()
        // Both toasts have the same text, so the wait watches the toast count to know the second
        // one was shown.
        compose.advanceUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("已添加到下载队列", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onNodeWithContentDescription("下载 大明舆地图").performClick()
        compose.advanceUntil { ShadowToast.getTextOfLatestToast() == "该地图已在下载队列中" }
    }

    @Test
    fun hotWordsAndHistorySearch() {
        compose.advanceUntil { compose.shows("京城") }
        compose.onNodeWithText("京城").performClick()
        compose.advanceUntil { compose.shows("京城全图") }
        assertEquals(listOf("京城"), SearchHistoryManager.getSearchHistory(activity))
        compose.onNodeWithText("乾隆京城全图").assertExists()
        compose.onNodeWithText("大明舆地图").assertDoesNotExist()

        // emptying the field brings back the hot words and the history, whose entry searches again
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.advanceUntil { compose.shows("热门搜索") && compose.shows("搜索历史") }
        compose.onNodeWithContentDescription("删除 京城").assertExists()
        // Index 1 is the second node showing exactly 京城, and the test expects it to be the history
        // entry, with the hot word first.
        compose.onAllNodesWithText("京城")[1].performClick()
        compose.advanceUntil { compose.shows("京城全图") }
        // Two requests show the history search went to the server again instead of reusing the
        // first results.
        assertEquals(2, stub.server.requests.count { it == "/android/api/search/map" })
    }
}
