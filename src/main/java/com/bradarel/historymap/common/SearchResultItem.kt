/*
 * Holds one search hit as a name, a type, string x and y values, and an integer zoom.
 */
package com.bradarel.historymap.common

data class SearchResultItem(
    val name: String,
    val type: String,
    val x: String,
    val y: String,
    val zoom: Int,
)
