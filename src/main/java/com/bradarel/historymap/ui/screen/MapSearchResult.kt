package com.bradarel.historymap.ui.screen

// 定义一个数据类表示地图搜索结果
data class MapSearchResult(
    val name: String,        // 条目名称
    val site: String,        // 站点
    val detailUrl: String,   // 详情页面URL
    val thumbUrl: String,    // 缩略图URL
    val imageUrl: String,    // 大图URL
    val width: Int,          // 图片宽度
    val height: Int          // 图片高度
)
