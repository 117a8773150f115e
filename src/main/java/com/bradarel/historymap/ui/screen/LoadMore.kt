/*
 * Fetches the next page of a map search and appends it to a shared result list. The caller's
 * MutableState values carry the query, the offset and the loading and more-available flags. The
 * request starts from the current offset, and the reply is applied on the main thread, where the
 * offset advances and the flags are updated.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bradarel.historymap.common.Api

/** 加载地图搜索的下一页：从 nextFrom 起取一页，追加到 searchResults，结果在主线程应用 */
fun loadMore(
    context: Context,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    currentSearchQuery: MutableState<String>,
    nextFrom: MutableState<Int>,
    searchResults: SnapshotStateList<MapSearchResult>
) {
    val query = currentSearchQuery.value
    val from = nextFrom.value
    isLoadingMore.value = true
    Api.getMapSearch(context, query, from) { response ->
        Handler(Looper.getMainLooper()).post {
            // 期间已开始新的搜索：丢弃这一页
            if (query != currentSearchQuery.value || from != nextFrom.value) return@post
            isLoadingMore.value = false
            try {
                if (response.optInt("ret", -1) != 0) throw Exception(response.optString("msg"))
                val data = response.getJSONObject("data")
                val results = data.getJSONArray("results")
                val page = (0 until results.length()).map { i ->
                    val item = results.getJSONObject(i)
                    MapSearchResult(
                        item.getString("name"), item.optString("site"), item.optString("detailUrl"),
                        item.optString("thumbUrl"), item.getString("imageUrl"),
                        item.optInt("width"), item.optInt("height")
                    )
                }
                // Parsing finishes before addAll, so a page that fails partway appends nothing.
                searchResults.addAll(page)
                // The offset advances by the items actually received. From 20 with 10 results, the
                // next request starts at 30.
                nextFrom.value = from + page.size
                // An empty page ends paging even when the server still reports hasMore as true.
                hasMore.value = data.optBoolean("hasMore", false) && page.isNotEmpty()
            } catch (e: Exception) {
                // Any failure stops further paging, including a ret other than 0 or a missing name
                // or imageUrl. Items already in searchResults are kept.
                hasMore.value = false
                Toast.makeText(context, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
