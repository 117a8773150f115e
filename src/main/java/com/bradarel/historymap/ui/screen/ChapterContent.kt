/*
 * Holds one passage of source text together with its book, chapter and sentence.
 */
package com.bradarel.historymap.ui.screen

data class ChapterContent ( // 原文内容
    val content:String,
    val bookName:String,
    val chapter:String,
    val sentence:String,
)
