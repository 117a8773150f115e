package com.bradarel.historymap.ui.screen

/**
 * Today's events data class
 */
data class TodayData(
    val today: TodayInfo,
    val events: List<EventGroup>,
    val statistics: StatisticsInfo
)
