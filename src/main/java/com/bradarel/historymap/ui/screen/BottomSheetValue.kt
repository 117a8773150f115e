/*
 * Lists the two positions a bottom sheet can take.
 */
package com.bradarel.historymap.ui.screen

enum class BottomSheetValue {
    Collapsed, // 折叠状态
    Expanded   // 展开状态
}
