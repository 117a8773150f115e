/*
 * Holds app-wide configuration in one object: a mutable 3D-mode flag with a change callback,
 * server addresses and API paths, SharedPreferences keys, setting defaults and slider ranges. Only
 * the 3D flag has behaviour of its own. set3DMode stores the new value and then delivers
 * onIs3DModeChanged on the main thread, either directly or through a posted message. The other
 * members are plain values with no logic.
 */
package com.bradarel.historymap.common

import android.os.Handler
import android.os.Looper

object GlobalConfig {
    //应用内控制3D模式的变量
    private var is3DMode = false

    // 使用 Looper 来管理主线程消息，确保在任何线程调用 set3DMode 都安全
    private val mainHandler = Handler(Looper.getMainLooper())

    // 用于通知 UI 更新的回调
    var onIs3DModeChanged: ((Boolean) -> Unit)? = null

    fun is3DMode(): Boolean {
        return is3DMode
    }

    /**
     * Passing the value already held returns at once, so repeated calls with the same value never
     * fire the callback.
     */
    fun set3DMode(value: Boolean) {
        if (is3DMode != value) {
            // The callback receives this captured value rather than re-reading the field, so two
            // quick calls from a background thread, true then false, post two callbacks that
            // arrive in that order.
            is3DMode = value
            // 检查当前是否在主线程，以避免不必要的 Handler post
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread the callback runs synchronously, before set3DMode returns.
                onIs3DModeChanged?.invoke(value)
            } else {
                // 如果不在主线程，则 Post 到主线程的消息队列执行，确保 UI 更新安全
                mainHandler.post {
                    // The callback property is read only when the posted block runs, so a callback
                    // set or cleared after posting is the one used.
                    onIs3DModeChanged?.invoke(value)
                }
            }
        }
    }

    //服务器配置
    //公钥
    var pubKey = "04511fd3127a7b651dc115c940886a95f44248827e70f0437d70b1d86c310760e1f320e1ae009eb383f7abdc06e5301f2e74e995b2ed8057b7ee94a7290a00de02"
    //协议公告
    val agreementUrl = "https://historymap.example/agreement.html"
    //API参数
    var urlAPI = "https://historymap.example"
    val urlHost = "https://historymap.example"
    //关键: 正常模式下, mapPath="/android/map"
    var mapPath = "/android/map"
    var mapPath3d = "/android/3dmap"
    /**
     * Built once from urlHost when the object is first initialised.
     */
    val uriIndex = "$urlHost/explore/index.html?mode=Android"
    //是否使用本地离线资源 (rawfile)，还是使用线上资源，默认 rawfile
    var localPrefix = "rawfile"
    /**
     * These API paths start with a slash and carry no host, unlike agreementUrl and uriIndex.
     */
    val uriLogin = "/android/api/login"
    val uriChangeYear = "/android/api/timerLocator"
    //公告
    val uriAnno = "/android/api/announcements"
    //搜索建议提示关键词
    val uriSearchTips = "/android/api/search/tips"
    //定位搜索位置
    val uriSearchResult = "/android/api/search/location"
    //在地图中打开搜索列表
    val uriMapSearchResult = "/android/api/search/map"
    //历史上的今天:事件列表
    val uriTodayList = "/android/api/today/list"
    //历史上的今天:事件详情
    val uriTodayDetail = "/android/api/today/detail"
    //历史上的今天:事件脉络
    val uriTodayChapter = "/android/api/today/chapter"
    //热门搜索结果
    val uriSearchHotsList = "/android/api/search/hots"
    //日志标签配置
    val logTagWebView = "WebView"
    val logTagApp = "AppHM"
    //时间轴范围
    val yearMin = -7000
    val yearMax = 1948
    //SharedPreferences 键
    val PREFS_NAME = "AppPrefs"
    //用户是否已同意协议
    val KEY_PRIVACY_AGREED = "privacy_agreed"
    //是否第一次启动
    val KEY_FIRST_LAUNCH = "first_launch"
    //上次访问的年份
    val KEY_YEAR = "explore_year"
    //经纬度网格
    val KEY_GRATICULE = "explore_graticule"
    //国家、首都、城市、隘口、山脉、河流、事件
    val KEY_COUNTRY = "explore_country"
    val KEY_CAPITAL = "explore_capital"
    val KEY_CITY = "explore_city"
    val KEY_PASS = "explore_pass"
    val KEY_MOUNTAIN = "explore_mountain"
    val KEY_RIVER = "explore_river"
    val KEY_EVENT = "explore_event"
    //震动设置
    val KEY_HAPTIC_STRENGTH = "haptic_strength"
    /**
     * Values match the 0, 1, 2 documented on getCurrentHapticStrength;
     * rememberHapticFeedbackManager gives no feedback for any other stored integer.
     */
    val HAPTIC_STRENGTH_OFF = 0   // 不震动
    val HAPTIC_STRENGTH_MEDIUM = 1 // 适中
    val HAPTIC_STRENGTH_HIGH = 2  // 强
    //文本缩放设置
    val KEY_TEXT_SCALE = "settings_text_scale"
    // 三维地球设置
    val KEY_ENABLE_LIGHTING = "settings_enable_lighting"
    val KEY_TERRAIN_VERTICAL_EXAGGERATION = "settings_terrain_vertical_exaggeration"
    val KEY_ENABLE_SKY_BOX = "settings_enable_sky_box"
    val KEY_ENABLE_ATMOSPHERE = "settings_enable_atmosphere"
    //动态配色设置
    val KEY_DYNAMIC_COLOR = "settings_dynamic_color"
    //图像压缩设置
    val KEY_COMPRESS_IMAGE = "settings_compress_image"
    //设置项默认值
    val DEFAULT_DYNAMIC_COLOR = true
    val DEFAULT_TEXT_SCALE = 1.0f
    val DEFAULT_ENABLE_LIGHTING = false
    val DEFAULT_TERRAIN_VERTICAL_EXAGGERATION = 5.0f
    val DEFAULT_ENABLE_SKY_BOX = true
    val DEFAULT_ENABLE_ATMOSPHERE = true
    val DEFAULT_COMPRESS_IMAGE: Boolean = false
    //设置滑块的范围
    val TEXT_SCALE_MIN = 0.8f
    val TEXT_SCALE_MAX = 1.5f
    val TEXT_SCALE_STEP = 0.1f
    /**
     * With step 0.5 the terrain exaggeration takes 13 values from 1.0 to 7.0, and the default 5.0
     * is the ninth.
     */
    val TERRAIN_EXAGGERATION_MIN = 1.0f
    val TERRAIN_EXAGGERATION_MAX = 7.0f
    val TERRAIN_EXAGGERATION_STEP = 0.5f
}
