/*
 * Renders one row of a lazy events list. It looks up the EventGroup at the given index and lays
 * out a compact timeline node beside an EventCard that fills the remaining width. The click
 * callback is handed straight to the card.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 核心逻辑：每一项包含触点和分组卡片
internal class EventsListItemContent(
  private val items: List<EventGroup>,
  private val todayData: TodayData,
  private val onRecordClick: (EventGroup) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val group = items[index]
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The year is the date text before 年, so "1949年10月1日" gives "1949". A date without 年 is
      // shown whole.
      TimelineNodeCompact(
        year = group.date.substringBefore("年"),
        isFirst = index == 0,
        isLast = index == todayData.events.size - 1,
        item = group,
      )
      EventCard(
        group = group,
        modifier = Modifier.weight(1f).padding(start = 4.dp),
        onRecordClick = onRecordClick,
      )
    }
  }
}
