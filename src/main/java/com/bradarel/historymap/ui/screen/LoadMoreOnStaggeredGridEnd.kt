/*
 * Loads the next page of search results once the staggered grid reaches its end, passing the
 * shared paging state straight to loadMore.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 瀑布流滚动到底部时加载更多 */
fun loadMoreOnStaggeredGridEnd(
    staggeredGridState: LazyStaggeredGridState,
    hasMore: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    context: Context,
    currentSearchQuery: MutableState<String>,
    nextFrom: MutableState<Int>,
    searchResults: SnapshotStateList<MapSearchResult>
) {
    // This is false both at the true end and when the items do not fill the screen.
    val canScrollForward = staggeredGridState.canScrollForward
    // Loading starts only if more pages remain and none is already loading, so repeated calls
    // while one runs do nothing.
    if (!canScrollForward && hasMore.value && !isLoadingMore.value) {
        loadMore(context, hasMore, isLoadingMore, currentSearchQuery, nextFrom, searchResults)
    }
}
