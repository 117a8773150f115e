/*
 * Groups the observable Compose state a bottom-sheet screen reads: sheet position, offset and
 * selected tab.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

class BottomSheetScaffoldState {
    val bottomSheetState = mutableStateOf(BottomSheetValue.Collapsed)
    val bottomSheetOffset = mutableStateOf(0f)
    val selectedTabIndex = mutableIntStateOf(0)
}
