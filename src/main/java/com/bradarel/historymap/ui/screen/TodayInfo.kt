package com.bradarel.historymap.ui.screen

data class TodayInfo(
  val gregorian: String,  // 公历
  val lunar: String,      // 农历
  val dayOfWeek: String,  // 星期
  val term: String?,      // 节气
  val todos: List<String>, // 适宜
  val avoids: List<String> // 禁忌
)
