/*
 * Tests the today-in-history screen against the stub server. The list opens a record's detail and
 * then its chapter text. A second screen reuses the cached list without calling the server, and a
 * failed load shows an error whose retry works once the address is good.
 */
package com.bradarel.historymap.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.advanceUntil
import com.bradarel.historymap.await
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.shows
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.bradarel.historymap.ActivitiesRule
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayInHistoryScreenTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)
    private val activity = activities.launch(ComponentActivity::class.java)

    @Before
    fun emptyCache() {
        // The cache survives between tests, so both fields are reset and every test starts with a
        // load.
        TodayEventsCache.cachedData = null
        TodayEventsCache.isLoaded = false
    }

    @Test
    fun listOpensDetailThenChapterAndIsCached() {
        // Expected text comes from the same API the screen calls, because the stub server picks
        // the records nearest the current date.
        val today = parseTodayData(await<JSONObject> { Api.getTodayEvents(activity, "today", it) }.getJSONObject("data"))
        val record = today.events.first().books.first().records.first()
        activity.setContent { TodayInHistoryScreen(onBack = {}) }
        compose.advanceUntil { compose.shows(today.events.first().date) }
        today.events.forEach { compose.onNodeWithText(it.date).assertExists() }

        // The sentence can show more than once, because the stub's event summary is built from the
        // joined sentences, so the last match is tapped.
        compose.onAllNodesWithText(record.sentence).onLast().performClick()
        compose.advanceUntil { compose.shows("查看原文") }
        compose.onNodeWithText(record.chapter, substring = true).assertExists()
        compose.onNodeWithText("查看原文").performClick()
        compose.advanceUntil { compose.shows("原文") && compose.shows(record.sentence.take(6), substring = true) }

        val listCalls = stub.server.requests.count { it == GlobalConfig.uriTodayList }
        activity.setContent { TodayInHistoryScreen(onBack = {}) }
        compose.advanceUntil { compose.shows(today.events.first().date) }
        // An unchanged count of list calls after composing the screen anew shows that the list
        // came from TodayEventsCache.
        assertEquals(listCalls, stub.server.requests.count { it == GlobalConfig.uriTodayList })
    }

    @Test
    fun failedCallShowsTheErrorAndRetries() {
        // Nothing listens on port 1 of the loopback address, so the load fails.
        GlobalConfig.urlAPI = "http://127.0.0.1:1"
        activity.setContent { TodayInHistoryScreen(onBack = {}) }
        compose.advanceUntil { compose.shows("加载失败", substring = true) }
        GlobalConfig.urlAPI = stub.server.baseUrl
        compose.onNodeWithText("重试").performClick()
        // The weekday label in the stub's today data begins with 星期, so seeing it shows that the
        // retried load succeeded.
        compose.advanceUntil { compose.shows("星期", substring = true) }
    }
}
