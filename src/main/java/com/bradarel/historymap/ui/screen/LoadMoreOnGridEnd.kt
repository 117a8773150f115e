/*
 * Loads the next page of search results once the grid cannot scroll any further, handing the
 * shared paging state to loadMore.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 滚动到底部时加载更多 */
fun loadMoreOnGridEnd(
    gridState: LazyGridState,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    context: Context,
    currentSearchQuery: MutableState<String>,
    nextFrom: MutableState<Int>,
    searchResults: SnapshotStateList<MapSearchResult>
) {
    // This is also false when the results are too few to fill the viewport, so a short first page
    // still triggers loading.
    val canScrollForward = gridState.canScrollForward
    // The isLoadingMore check keeps repeated calls from starting a second load while one is
    // running.
    if (!canScrollForward && hasMore.value && !isLoadingMore.value) {
        loadMore(context, hasMore, isLoadingMore, currentSearchQuery, nextFrom, searchResults)
    }
}
