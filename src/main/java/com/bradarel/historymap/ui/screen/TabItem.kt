package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.Composable

/**
 * Tab item data class
 */
data class TabItem(
    val title: String,
    val icon: Int,
    val content: @Composable () -> Unit
)
