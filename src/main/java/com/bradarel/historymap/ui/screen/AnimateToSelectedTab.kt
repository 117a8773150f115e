/*
 * Suspends while the pager animates a scroll to the page held in the selected tab index.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal suspend fun animateToSelectedTab(
    pagerState: PagerState,
    selectedTabIndex: MutableIntState
) {
    pagerState.animateScrollToPage(selectedTabIndex.intValue)
}
