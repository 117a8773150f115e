package com.bradarel.historymap.ui.screen

/**
 * One base map choice; onSelect runs when its row is tapped.
 */
data class BottomMapItem(
    val imageResId: Int,
    val title: String,
    val description: String,
    val onSelect: () -> Unit
)
