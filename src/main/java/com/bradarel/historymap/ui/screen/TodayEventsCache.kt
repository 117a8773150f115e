package com.bradarel.historymap.ui.screen

/**
 * Cache for today's events data
 */
object TodayEventsCache {
    /**
     * Shared across the whole process. isLoaded is its own flag, not derived from cachedData being
     * non-null.
     */
    var cachedData: TodayData? = null
    var isLoaded: Boolean = false
}
