/*
 * Bundles one menu entry's label, icon and no-argument click action.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
