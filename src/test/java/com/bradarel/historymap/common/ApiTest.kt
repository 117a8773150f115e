/*
 * Calls Api and SearchHotsManager directly against the StubServer and checks what they hand to
 * their callbacks, blocking on each through await. Login opens a session whose token later calls
 * carry, so the announcement text follows the year last set by login or changeYear. Failures come
 * back as local ret codes rather than exceptions: -1 when nothing answers, -2 for a missing path,
 * -3 for a 200 answer that is not JSON.
 */
package com.bradarel.historymap.common

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @get:Rule
    val stub = StubServerRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Maps each entry of data.results to the given field, name by default, and keeps the server's
     * order.
     */
    private fun names(r: JSONObject, field: String = "name") =
        r.getJSONObject("data").getJSONArray("results").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(field) } }

    @Test
    fun loginStoresTheSessionThatLaterRequestsCarry() {
        // ret 0 is success, and data carries the token that later calls send.
        val login = await<JSONObject> { Api.login(context, 1368, it) }
        assertEquals(0, login.getInt("ret"))
        assertTrue(login.getJSONObject("data").getString("token").isNotEmpty())
        // the stand-in knows the year only from the session the token names
        assertEquals("明清至近代：大一统王朝的最后篇章。", await<String> { Api.getAnnos(context, 0, it) })
        // changeYear returns data as a JSON string, hence the second parse. The session's new
        // year, -221, changes the announcement that follows.
        val change = await<JSONObject> { Api.changeYear(context, -221, it) }
        assertEquals(-221, JSONObject(change.getString("data")).getInt("year"))
        assertEquals("秦汉：秦统一六国，两汉四百年。", await<String> { Api.getAnnos(context, 0, it) })
        // 3000 is refused by the server with ret 2, which is neither success nor one of the local
        // error codes.
        assertEquals(2, await<JSONObject> { Api.changeYear(context, 3000, it) }.getInt("ret"))
    }

    @Test
    fun failuresBecomeLocalErrorCodes() {
        // Nothing listens on port 1, so the connection fails and gives -1. getAnnos reports the
        // same failure as an empty string.
        GlobalConfig.urlAPI = "http://127.0.0.1:1"
        assertEquals(-1, await<JSONObject> { Api.getSearchTips(context, "explore", "长", it) }.getInt("ret"))
        assertEquals("", await<String> { Api.getAnnos(context, 0, it) })
        // Prefixing every API path with /missing gives -2.
        GlobalConfig.urlAPI = stub.server.baseUrl + "/missing"
        assertEquals(-2, await<JSONObject> { Api.login(context, 0, it) }.getInt("ret"))
        // a 200 answer that is not JSON: an image
        GlobalConfig.urlAPI = stub.server.baseUrl + "/images/map1.png?"
        // The trailing question mark turns the appended API path into a query string, so the PNG
        // itself is what comes back.
        assertEquals(-3, await<JSONObject> { Api.getMapSearch(context, "图", 0, it) }.getInt("ret"))
    }

    @Test
    fun searchTipsAndResultsFilterByKey() {
        // All four tips match the key, in the server's order.
        assertEquals(listOf("长安", "长城", "长江", "长平"), names(await { Api.getSearchTips(context, "explore", "长", it) }))
        val results = await<JSONObject> { Api.getSearchResults(context, "洛", it) }
        assertEquals(listOf("洛阳", "洛水"), names(results))
        // Coordinates are strings in the JSON, so x reads back as "112.45".
        assertEquals("112.45", names(results, "x")[0])
    }

    @Test
    fun mapSearchPagesByFromAndCount() {
        // Pages hold 20. The key matches 25 entries, so from 20 returns the last 5 and hasMore is
        // false.
        val first = await<JSONObject> { Api.getMapSearch(context, "图", 0, it) }.getJSONObject("data")
        assertEquals(20, first.getJSONArray("results").length())
        assertTrue(first.getBoolean("hasMore"))
        val last = await<JSONObject> { Api.getMapSearch(context, "图", 20, it) }.getJSONObject("data")
        assertEquals(5, last.getJSONArray("results").length())
        assertFalse(last.getBoolean("hasMore"))
        // Image URLs are absolute and point at the stub server's /images path.
        assertTrue(last.getJSONArray("results").getJSONObject(0).getString("imageUrl").startsWith(stub.server.baseUrl + "/images/"))
    }

    @Test
    fun todayListDetailAndChapter() {
        val list = await<JSONObject> { Api.getTodayEvents(context, "today", it) }.getJSONObject("data")
        val group = list.getJSONArray("events").getJSONObject(0)
        // The list nests events, then books, then records; the first record's id feeds the detail
        // and chapter calls.
        val record = group.getJSONArray("books").getJSONObject(0).getJSONArray("records").getJSONObject(0)
        assertTrue(list.getJSONObject("today").getString("dayOfWeek").startsWith("星期"))
        val detail = await<JSONObject> { Api.getTodayDetail(context, record.getString("id"), it) }.getJSONObject("data")
        assertEquals(record.getString("sentence"), detail.getString("sentence"))
        val chapter = await<JSONObject> { Api.getTodayChapter(context, record.getString("id"), it) }.getJSONObject("data")
        // The chapter text begins with the first four characters of the record's sentence.
        assertTrue(chapter.getString("content").startsWith(record.getString("sentence").take(4)))
        // An unknown record id comes back as ret 4.
        assertEquals(4, await<JSONObject> { Api.getTodayDetail(context, "nope", it) }.getInt("ret"))
    }

    @Test
    fun searchHotsComeFromMemoryThenStoredCacheThenNetwork() {
        // Clearing the cache first makes the first call go to the network.
        SearchHotsManager.clearCache(context)
        val hots = await<List<String>> { SearchHotsManager.getSearchHots(context, onResult = it) }
        assertEquals(listOf("舆地", "京城", "长江", "九边", "明"), hots)
        // The second call must add no server requests, so it was answered from memory.
        val calls = stub.server.requests.size
        assertEquals(hots, await<List<String>> { SearchHotsManager.getSearchHots(context, onResult = it) })
        assertEquals(calls, stub.server.requests.size)
        // the server gone: a forced reload falls back to the stored list
        GlobalConfig.urlAPI = "http://127.0.0.1:1"
        // true forces a reload. With the server unreachable, it still yields the list stored by
        // the first call.
        assertEquals(hots, await<List<String>> { SearchHotsManager.getSearchHots(context, true, it) })
    }
}
