package com.bradarel.historymap.ui.screen

/**
 * Era fields hold formatted display text; only isLeapMonth stays numeric, 1 meaning leap.
 */
data class HistoryRecord(
    val id: String,
    val sentence: String,
    val eraDay: String,    // 紧凑格式日期（如"甘露十三年二月十八日"）
    val chapter: String,   // 如"卷九十一 帝纪第十一"
    val dynasty: String,   // 如"三国(后汉)"
    val emperorName: String, // 皇帝姓名（如"荀彧"、"曹操"）
    val eraName: String,   // 年号名（如"(新)始建国"、"天凤"）
    val eraMonth: String,  // 农历月份（如"二月"、"八月"）
    val eraYear: String,   // 农历年份（如"十三年"、"七年"）
    val isLeapMonth: Int   // 是否闰月（1=是，0=否）
)
