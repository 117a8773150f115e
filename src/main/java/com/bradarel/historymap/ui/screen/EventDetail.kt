/*
 * Value for one dated record: where its sentence sits in a book, the ruler and era, a lunar date
 * with a leap flag, sexagenary labels, and a separate year, month and day.
 */
package com.bradarel.historymap.ui.screen

/**
 * As a data class, equality and copy() cover all eighteen fields, not just id.
 */
data class EventDetail(
    val id: String,
    val bookName: String,
    val chapter: String,
    val sentence: String,
    val dynasty: String,
    val emperorName: String,
    val reignTitle: String,
    val eraName: String,     // 年号名，如"甘露"、"永元"
    val eraYear: Int,        // 第几年，如13、9
    val eraMonth: Int,       // 月，如2、8
    val eraDay: Int,         // 日，如18、18
    val isLeapMonth: Int,    // 1=闰月
    val ganzhiYear: String,  // 甲子
    val ganzhiDay: String,   // 甲戌
    val zodiac: String,      // 鼠、虎、牛
    val year: Int,
    val month: Int,
    val day: Int
)
