/*
 * Totals of records and books, plus a text description, for one group.
 */
package com.bradarel.historymap.ui.screen

data class EventSummary(
    val totalRecords: Int,
    val description: String,
    val totalBooks: Int
)
