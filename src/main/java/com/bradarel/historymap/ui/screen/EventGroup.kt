/*
 * Bundles one date string with its summary and a list of book groups.
 */
package com.bradarel.historymap.ui.screen

data class EventGroup(
    val date: String,
    val summary: EventSummary,
    val books: List<BookGroup>
)
