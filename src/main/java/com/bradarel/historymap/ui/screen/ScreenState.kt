package com.bradarel.historymap.ui.screen

// 页面状态管理
enum class ScreenState { LIST, DETAIL, CHAPTER }
