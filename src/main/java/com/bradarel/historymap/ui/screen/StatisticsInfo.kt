package com.bradarel.historymap.ui.screen

/**
 * Statistics data class
 */
data class StatisticsInfo(
    val totalRecords: Int,
    val yearSpan: Int,
    val booksCount: Int
)
