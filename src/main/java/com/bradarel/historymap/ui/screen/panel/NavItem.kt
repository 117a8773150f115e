package com.bradarel.historymap.ui.screen.panel

/** 底部导航的一项：标签、图标资源与标签序号 */
data class NavItem(val label: String, val icon: Int, val index: Int)
