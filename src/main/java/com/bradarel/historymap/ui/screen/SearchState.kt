package com.bradarel.historymap.ui.screen

// 搜索状态
enum class SearchState { IDLE, LOADING, RESULTS, EMPTY }
