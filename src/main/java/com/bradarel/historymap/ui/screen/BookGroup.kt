/*
 * Pairs a book name with the history records grouped under it.
 */
package com.bradarel.historymap.ui.screen

data class BookGroup(
    val bookName: String,
    val records: List<HistoryRecord>
)
