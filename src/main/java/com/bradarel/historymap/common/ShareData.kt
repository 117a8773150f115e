package com.bradarel.historymap.common

/**
 * Pairs an action string with the ExploreData it carries.
 */
data class ShareData(
    val action: String,
    val data: ExploreData
)
