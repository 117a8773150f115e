package com.bradarel.historymap.common

/**
 * 用于存储地图探索状态的数据类
 */
data class ExploreData(
    val year: String,
    val lng: String,
    val lat: String,
    val zoom: String
)
