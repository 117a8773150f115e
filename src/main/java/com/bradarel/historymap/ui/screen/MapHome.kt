/*
 * Builds the main map screen: a WebView map at the bottom layer, a draggable sheet with four tab
 * panels and a navigation bar above it, a scrolling year banner, and the onboarding guide on top.
 * Tab selection, panel height and visibility are local Compose state. The selected tab drives the
 * panel's default height, its drag limits, the indicator position and which content is shown.
 * Search, search tips and year changes go through Api callbacks that write back into this state.
 * Once created, the WebView is stored both here and in WebApi, so the panels and share handling
 * can drive the page.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bradarel.historymap.R
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.HapticType
import com.bradarel.historymap.common.SearchResultItem
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.common.WebApi
import com.bradarel.historymap.common.rememberHapticFeedbackManager
import com.bradarel.historymap.ui.screen.panel.AboutContent
import com.bradarel.historymap.ui.screen.panel.ExperimentContent
import com.bradarel.historymap.ui.screen.panel.MapSettingsContent
import com.bradarel.historymap.ui.screen.panel.NavItem
import com.bradarel.historymap.ui.screen.panel.TimeSettingsContent
import com.bradarel.historymap.ui.theme.AnimationTokens
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 地图主界面，整合地图显示、底部面板及导航功能
@Composable
fun MapHomeScreen(
    onWebViewCreated: (android.webkit.WebView) -> Unit
) {
    // 上下文对象，用于访问资源
    val context = LocalContext.current
    // 保存 WebView 实例的变量
    var webView by remember { mutableStateOf<android.webkit.WebView?>(null) }
    // 触感反馈函数
    val hapticFeedback = rememberHapticFeedbackManager()
    // 检测系统是否为暗色模式
    val isDarkTheme = isSystemInDarkTheme()
    // 面板背景色
    val panelBackgroundColor = if (isDarkTheme) Color(0xFF121212) else Color.White
    // All these colors are chosen from the system dark mode on every composition, so switching the
    // theme recolors them on the next recomposition.
    val cardBackgroundColor = if (isDarkTheme) Color(0xFF1E1E1E) else Color.White
    val primaryTextColor = Color(if (isDarkTheme) 0xFFE1E1E1 else 0xFF333333)
    val secondaryTextColor = Color(if (isDarkTheme) 0xFFB0B0B0 else 0xFF666666)
    val dividerColor = if (isDarkTheme) Color(0xFF2D2D2D) else Color(0xFFE0E0E0)
    val borderColor = if (isDarkTheme) Color(0xFF2D2D2D) else Color(0xFFE0E0E0)
    val inputBackgroundColor = if (isDarkTheme) Color(0xFF2D2D2D) else Color(0xFFF5F5F5)
    val chipBackgroundColor = Color(if (isDarkTheme) 0xFF252525 else 0xFFF5F5F5)
    // 控制指南弹窗可见性的状态变量
    var showGuide by remember { mutableStateOf(false) }
    // 年份标注文字的可见性
    var yearTextVisible by remember { mutableStateOf(false) }
    // 年份标注文字
    var yearText by remember { mutableStateOf("") }
    // Jobs launched from callbacks on this scope are cancelled when the screen leaves composition.
    // These include the panel height requests from the map settings panel and the year banner
    // timer.
    val coroutineScope = rememberCoroutineScope()
    // 控制底部面板可见性的状态变量
    var isPanelVisible by remember { mutableStateOf(true) }

    // 获取应用版本信息
    val versionInfo = Utils.getAppVersionInfo(context)
    // 提取版本名称和版本号
    val versionCode = versionInfo.first
    val versionName = versionInfo.second

    // 当前选中的底部导航栏选项
    var selectedTab by remember { mutableIntStateOf(0) }
    
    // 面板高度状态（dp 数值）
    var currentHeight by remember { mutableFloatStateOf(400f) }
    // 转为 Dp 用于布局
    val animatedHeight by remember { derivedStateOf { currentHeight.dp } }

    // 各标签拖动时的最大高度
    val adaptiveHeightMap = remember {
        // Keys 0 to 3 must match the NavItem indexes and the tabContents order. minHeightMap and
        // adaptiveHeightMap must hold every tab, because the drag handler reads them with
        // getValue.
        mapOf(
            0 to 750.dp,  // 地图
            1 to 400.dp,  // 穿梭
            2 to 400.dp,  // 实验
            3 to 750.dp   // 关于
        )
    }

    // 各标签拖动时的最小高度
    val minHeightMap = remember {
        // Every tab shares the same 200 dp floor, so the lowest snap anchor and the drag minimum
        // are always 200 dp.
        mapOf(
            0 to 200.dp,  // 地图
            1 to 200.dp,  // 穿梭
            2 to 200.dp,  // 实验
            3 to 200.dp   // 关于
        )
    }

    // 各标签切换时的默认高度
    val adjustedHeightMap = remember {
        // Each default lies between that tab's minimum and maximum, so a tab switch never lands
        // outside the drag range. For example, tab 3 opens at 330 dp, within 200 to 750.
        mapOf(
            0 to 400.dp,  // 地图
            1 to 250.dp,  // 穿梭
            2 to 250.dp,  // 实验
            3 to 330.dp   // 关于
        )
    }

    // 以动画方式把面板高度调整到目标值
    suspend fun animatePanelHeight(targetHeight: Dp, animationSpec: AnimationSpec<Float>) {
        // The animation always starts from the live currentHeight. That lets a tab switch or snap
        // made mid-drag or mid-animation continue smoothly instead of jumping.
        animate(
            initialValue = currentHeight,
            targetValue = targetHeight.value,
            animationSpec = animationSpec
        ) { value, _ ->
            currentHeight = value
        }
    }

    // 切换标签时更新高度 (带动画)
    val currentTab = selectedTab
    // The effect is keyed on the tab, so switching tabs cancels any running height animation and
    // starts a new one. An index missing from the map falls back to 400 dp.
    LaunchedEffect(currentTab) {
        // The target comes from the new tab, but the start is wherever the previous tab left the
        // panel. Switching to tab 1 after tab 0 was dragged to 750 animates from 750 down to 250.
        val target = adjustedHeightMap[selectedTab] ?: 400.dp
        animatePanelHeight(
            target,
            tween(
                durationMillis = 300,
                easing = AnimationTokens.EASE_STANDARD
            )
        )
    }
    
    // 底部安全区域偏移量，用于避免控件与导航栏重叠
    val density = LocalDensity.current
    // 获取当前视图的 WindowInsets
    val insets = ViewCompat.getRootWindowInsets(LocalView.current)
    // 计算底部安全区域的高度
    val bottomInsetDp = insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom?.let {
         // The insets come from the root view at composition time. When they are unavailable the
         // offset is 0 dp. For example, 48 px at density 2 gives 24 dp.
         with(density) { it.toDp() }
    } ?: 0.dp

    // 搜索输入框文本状态
    var searchText by remember { mutableStateOf("") }
    // 搜索建议列表
    var tips by remember { mutableStateOf<List<String>>(emptyList()) }
    // 由地图设置面板回传的开关状态
    var showNoResultHint by remember { mutableStateOf(false) }
    // 搜索结果列表
    var searchResultItems by remember { mutableStateOf<List<SearchResultItem>>(emptyList()) }
    // 控制搜索结果面板的可见性
    var searchResultVisible by remember { mutableStateOf(false) }
    // 加载状态，用于显示转圈圈
    var isLoading by remember { mutableStateOf(false) }
    // 上一次请求建议的搜索文本
    var lastTipsSearchText by remember { mutableStateOf("") }
    
    // 执行搜索的回调函数
    val onSearchChange: (String) -> Unit = { text ->
        // 当输入非空时调用搜索接口
        if (text.isNotEmpty()) {
            // 开始加载，显示loading动画
            isLoading = true
            
            // 调用Api.getSearchResults方法发起搜索请求
            Api.getSearchResults(context, text) { result ->
                // 加载完成，隐藏loading动画
                isLoading = false
                
                // A missing "ret" reads as -1 and goes down the failure path.
                val ret = result.optInt("ret", -1)
                if (ret == 0) {
                    // Any JSON error inside ends in the same cleared state as a failed ret, but
                    // with a different toast.
                    try {
                        // 解析搜索结果
                        val data = result.getJSONObject("data")
                        // A missing data object or results array also throws into the catch below,
                        // which clears the results.
                        val results = data.getJSONArray("results")
                        
                        Log.d(GlobalConfig.logTagApp, "搜索结果: ${results.length()}")
                        
                        // 收集所有搜索结果到列表中
                        val initialResults = mutableListOf<SearchResultItem>()
                        // A missing "name" throws, and the catch then drops the whole result set
                        // rather than skipping the one item. The other fields fall back to empty
                        // strings and a zoom of 1.
                        for (i in 0 until results.length()) {
                            // getJSONObject throws for an entry that is not an object, so one bad
                            // entry drops the whole set.
                            val item = results.getJSONObject(i)
                            val name = item.getString("name")
                            
                            // 提取type、x、y、zoom信息
                            val type = item.optString("type", "")
                            val x = item.optString("x", "")
                            val y = item.optString("y", "")
                            val zoom = item.optInt("zoom", 1)
                            
                            // 将结果项添加到初始列表中
                            initialResults.add(SearchResultItem(name, type, x, y, zoom))
                        }
                        
                        // The list is replaced, not appended, so each search shows only its own
                        // results. The results panel opens even when the list is empty.
                        searchResultItems = initialResults
                        searchResultVisible = true
                    } catch (e: Exception) {
                        // 记录错误日志
                        val errorMsg = e.message ?: "未知错误"
                        Log.e(GlobalConfig.logTagApp, "处理搜索结果出错: $errorMsg")
                        
                        // 清空结果
                        searchResultItems = emptyList()
                        searchResultVisible = false
                        
                        // 显示土司消息
                        (context as? ComponentActivity)?.runOnUiThread {
                            // The toast goes through runOnUiThread, so it is shown on the main
                            // thread whatever thread runs the callback. If the context is not a
                            // ComponentActivity, the safe cast gives null and no toast appears,
                            // but the state above is still cleared.
                            Toast.makeText(context, "处理搜索结果出错: $errorMsg", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // optString returns an empty string when "msg" is missing, so the toast may
                    // show no detail.
                    val msg = result.optString("msg")
                    Log.e(GlobalConfig.logTagApp, "搜索失败: $msg")
                    
                    // 清空结果
                    searchResultItems = emptyList()
                    searchResultVisible = false
                    
                    // 显示土司消息
                    (context as? ComponentActivity)?.runOnUiThread {
                        Toast.makeText(context, "搜索失败: $msg", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
    
    // 监听searchText变化，实现300ms延时的搜索建议
    LaunchedEffect(searchText) {
        // Empty text clears the tips and forgets the last request; the same text as the last
        // request keeps its tips without a new one. Because the effect restarts whenever
        // searchText changes, typing within 300 ms cancels the delay, and only the last text is
        // sent.
        if (searchText.isEmpty() || searchText == lastTipsSearchText) {
            if (searchText.isEmpty()) { tips = emptyList(); lastTipsSearchText = "" }
            return@LaunchedEffect
        }
        
        // 300ms延时，避免频繁触发
        delay(300)
        
        // 更新上一次请求的搜索文本
        lastTipsSearchText = searchText
        
        // 调用Api.getSearchTips获取搜索建议
        val tipsText = searchText
        // tipsText fixes the text this request was made for, so the reply can be compared with the
        // live searchText when it arrives.
        Api.getSearchTips(context, "explore", tipsText) { tipsResult ->
            // A reply for text that has changed since is dropped, so it can't overwrite newer tips
            if (searchText != tipsText) return@getSearchTips
            // 检查请求成功
            val retCode = tipsResult.optInt("ret", -1)
            // Any code other than 0, or a parse error, empties the tips rather than keeping the
            // previous ones.
            if (retCode == 0) {
                try {
                    // 解析建议结果
                    val data = tipsResult.getJSONObject("data")
                    val results = data.getJSONArray("results")
                    
                    // 提取建议文本
                    val tipsList = mutableListOf<String>()
                    for (i in 0 until results.length()) {
                        val item = results.getJSONObject(i)
                        // A result without a name throws, and the catch empties the whole tip
                        // list.
                        val name = item.getString("name")
                        tipsList.add(name)
                    }
                    
                    // Tips are replaced wholesale, in the order the results array gives them.
                    tips = tipsList
                } catch (e: Exception) {
                    tips = emptyList()
                }
            } else {
                tips = emptyList()
            }
        }
    }

    // 各标签对应的面板内容
    val tabContents: List<@Composable () -> Unit> = listOf(
        {
            // The list index must equal the tab index, because AnimatedContent calls
            // tabContents[tab] directly.
            MapSettingsContent(
                webView,
                context,
                // 面板高度调整
                { height ->
                    coroutineScope.launch {
                        // Requests from the map settings panel launch as separate jobs in the
                        // screen scope, so one can overlap a tab-switch animation. Both then write
                        // currentHeight, and the last value written wins.
                        animatePanelHeight(
                            height,
                            tween(durationMillis = 300, easing = AnimationTokens.EASE_STANDARD)
                        )
                    }
                },
                searchText,
                { searchText = it },
                { showNoResultHint = it },
                // 清空搜索结果
                {
                    searchResultItems = emptyList()
                    searchResultVisible = false
                },
                onSearchChange,
                tips,
                searchResultItems,
                searchResultVisible,
                isLoading,
                { searchResultItems = it },
                { searchResultVisible = it },
                { isLoading = it },
                // 切换年份
                { year ->
                    Api.changeYear(context, year) { resp ->
                        if (resp.optInt("ret", -1) == 0) {
                            // Nothing happens unless ret is 0. On success the year is stored in
                            // Api.year and in preferences even when webView is still null and the
                            // page cannot be updated.
                            Api.setYear(year)
                            val yearData = resp.optString("data", "")
                            (context as? ComponentActivity)?.runOnUiThread {
                                webView?.let { WebApi.changeYear(it, yearData) }
                            }
                            // 保存所选年份
                            val prefs = context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
                            val editor = prefs.edit()
                            editor.putInt(GlobalConfig.KEY_YEAR, year)
                            // commit() writes synchronously, so the year is on disk before this
                            // callback returns.
                            editor.commit()
                        }
                    }
                },
                // 关闭面板
                { isPanelVisible = false }
            )
        },
        {
            // webView is state, so these panels recompose with the real instance once the map has
            // created it.
            TimeSettingsContent(webView, context)
        },
        {
            ExperimentContent(webView)
        },
        {
            // The first lambda hides the sheet. The second sets showGuide, the same flag the
            // corner button toggles outside 3D mode.
            AboutContent(
                { isPanelVisible = false },
                { showGuide = true },
                context,
                webView
            )
        }
    )

    // 真正的根容器
    Box(modifier = Modifier.fillMaxSize()) {
        
        // 层级 1: 地图主容器
        Box(modifier = Modifier.fillMaxSize()) {
            // Each creation callback stores the WebView, consumes a pending explore share, then
            // requests annotations. Because the share is handled first, Api.getYear() below
            // already returns the shared year.
            WebViewScreen(
                url = GlobalConfig.uriIndex,
                onWebViewCreated = { createdWebView ->
                    // 保存 WebView 实例
                    webView = createdWebView
                    
                    // 设置WebView到WebApi中，方便全局使用
                    WebApi.webView = createdWebView
                    
                    // 通知调用方 WebView 已创建
                    onWebViewCreated(createdWebView)
                    
                    // 处理分享数据中的跳转请求
                    val currentShareData = WebApi.shareData
                    if (currentShareData?.action == "explore") {
                        // 获取探索数据
                        val exploreData = currentShareData.data
                        
                        // 解析年份
                        val originalYear = exploreData.year.toIntOrNull() ?: 0
                        
                        // 限制年份范围
                        val adjustedYear = originalYear.coerceIn(GlobalConfig.yearMin, GlobalConfig.yearMax)
                        
                        // 跳转到分享位置
                        WebApi.changeTo(createdWebView, exploreData.lng, exploreData.lat, exploreData.zoom.toIntOrNull() ?: 1)
                        
                        // 设置年份
                        Api.setYear(adjustedYear)
                        
                        // 记录年份调整情况
                        if (originalYear != adjustedYear) {
                            // A year that fails to parse reads as 0 and is then clamped like any
                            // other value, so this logs only when 0 is outside yearMin..yearMax. A
                            // zoom that fails to parse becomes 1.
                            Log.d(GlobalConfig.logTagApp, "年份 $originalYear 超出范围，已调整为 $adjustedYear")
                        }
                        
                        // 清除分享数据，防止重复处理
                        WebApi.shareData = null
                        
                        // 记录分享数据处理日志
                        Log.d(GlobalConfig.logTagApp, "处理分享数据: year=${originalYear}, lng=${exploreData.lng}, lat=${exploreData.lat}, zoom=${exploreData.zoom}")
                    }
                    
                    // 获取标记数据并更新UI
                    Api.getAnnos(context, Api.getYear()) { annosResult ->
                        if (annosResult.isNotEmpty()) {
                            // An empty result leaves the banner and its visibility untouched.
                            yearText = annosResult
                            // 显示年份标注文字，稍后自动隐藏
                            yearTextVisible = true
                            // Each non-empty result shows the year text and hides it again after
                            // 5000 ms.
                            coroutineScope.launch {
                                // The timer runs in the screen scope, so it is cancelled if the
                                // screen leaves composition before the 5000 ms pass.
                                delay(5000)
                                // Only the visibility is reset, so yearText stays and the exit
                                // animation still shows it.
                                yearTextVisible = false
                            }
                        }
                    }
                },
                onWebViewClicked = {
                    hapticFeedback(HapticType.VIRTUAL_KEY)
                    // 切换底部面板可见性
                    isPanelVisible = !isPanelVisible
                    Log.d(GlobalConfig.logTagWebView, "面板可见性切换: $isPanelVisible")
                }
            )
            
            // 右下角透明的FloatingActionButton
            FloatingActionButton(
                onClick = {
                    // 触发回弹反馈
                    hapticFeedback(HapticType.VIRTUAL_KEY)
                    // 如果是3D模式，直接显示WebUI教程页面
                    if (GlobalConfig.is3DMode()) {
                        // In 3D mode the page shows its own tutorial; otherwise the native guide
                        // is toggled.
                        webView?.let { WebApi.showTutorial(it) }
                    } else {
                        // Outside 3D mode a second tap hides the guide again. GuideScreen's own
                        // button also clears showGuide.
                        showGuide = !showGuide
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp + bottomInsetDp),
                shape = RectangleShape,
                containerColor = Color.Transparent, // 确保按钮本身是透明的
                elevation = FloatingActionButtonDefaults.elevation(0.dp)
            ) {
                // The button draws nothing visible; only its touch area at the bottom end
                // responds.
                Text(
                    text = "",
                    color = Color.Transparent
                )
            }
        }

        // 层级 2: Sheet 容器 - 使用 BoxWithConstraints 接管所有与容器尺寸强相关的逻辑
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // 侧边栏核心逻辑：判断当前是否应该采用"侧边栏模式"(绝对尺寸)
            val isDesktop = maxWidth > 840.dp
            // A square window counts as landscape.
            val isLandscape = maxHeight <= maxWidth
            
            // Sidebar mode applies when the width is over 840 dp, or over 600 dp in landscape. A
            // 900×400 window is in sidebar mode, and so is 700×500, but 700×1000 is not.
            val isSidebarMode =
                isDesktop || (maxWidth > 600.dp && isLandscape)

            // 宽度逻辑：
            // - 侧边栏模式：340dp
            // - 其他横屏：取 90% 宽度
            // - 竖屏：取全部宽度
            val sheetWidth = when {
                isSidebarMode -> 340.dp
                // A narrow landscape window takes 90% of the width, so a 500 dp wide window gives
                // a 450 dp sheet.
                isLandscape -> maxWidth * 0.90f
                else -> maxWidth
            }
            val screenHeight = maxHeight
            val halfWidth = maxWidth / 2

            // 侧边栏水平偏移（dp 数值），初始停靠在左侧
            val sidebarOffset = remember {
                // The column is centered by BottomCenter alignment, so this offset moves it to the
                // left edge. For example, maxWidth 1000 and sheet 340 give -330. The value is
                // computed only on first composition, and later size changes do not reset it.
                Animatable(if (isSidebarMode) (-(maxWidth - sheetWidth) / 2).value else 0f)
            }
            // derivedStateOf converts the animatable's float to dp, so only readers of
            // sidebarOffsetDp react as it moves.
            val sidebarOffsetDp by remember { derivedStateOf { sidebarOffset.value.dp } }
            // 侧边栏是否停靠在左侧
            var isDockedLeft by remember { mutableStateOf(true) }
            // 是否正在拖动
            var isDragging by remember { mutableStateOf(false) }
            // This scope is remembered inside BoxWithConstraints, so dock and snap animations
            // launched from the drag handler are cancelled if this layer leaves composition.
            val sheetScope = rememberCoroutineScope()

            // The panel slides by its own full height, so it leaves completely through the bottom
            // edge.
            AnimatedVisibility(
                visible = isPanelVisible,
                enter = slideInVertically(
                    animationSpec = tween(300, easing = AnimationTokens.EASE_DECELERATE),
                    initialOffsetY = { it }
                ),
                exit = slideOutVertically(
                    animationSpec = tween(200, easing = AnimationTokens.EASE_ACCELERATE),
                    targetOffsetY = { it }
                )
            ) {
                // 主容器 - 底部对齐，避开系统导航栏
                Column(
                    modifier = Modifier
                        .width(sheetWidth)
                        .offset(x = if (isSidebarMode) sidebarOffsetDp else 0.dp)
                        .offset(y = -bottomInsetDp)
                        .imePadding() // 当键盘弹起时获得padding
                ) {
                    // 内容层
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(animatedHeight) // 动态高度
                            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                            .background(panelBackgroundColor)
                    ) {
                        // The drag handle sits above the tab content, and both share the animated
                        // height of the Box around them.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Transparent)
                        ) {
                            // 拖动方向：null 表示尚未确定，true 为纵向，false 为横向
                            var isVerticalDrag by remember { mutableStateOf<Boolean?>(null) }
                            // These totals exist only to choose a direction. They are reset on
                            // every drag start.
                            var dragDeltaX by remember { mutableFloatStateOf(0f) }
                            var dragDeltaY by remember { mutableFloatStateOf(0f) }
                            // One tracker serves all gestures. It is reset on drag start, and the
                            // velocity read at drag end decides the dock side.
                            val velocityTracker = remember { VelocityTracker() }
                            val dragDensity = LocalDensity.current

                            // 拖动条：纵向拖动调整高度，侧边栏模式下横向拖动切换停靠位置
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .padding(vertical = 6.dp)
                                    .pointerInput(Unit) {
                                        // The key is Unit, so this block is never restarted.
                                        // State-backed reads such as selectedTab and currentHeight
                                        // stay current. Plain values such as isSidebarMode,
                                        // maxWidth and sheetWidth keep whatever they held when the
                                        // block first ran.
                                        detectDragGestures(
                                            onDragStart = {
                                                isDragging = true
                                                isVerticalDrag = null
                                                dragDeltaX = 0f
                                                dragDeltaY = 0f
                                                velocityTracker.resetTracking()
                                            },
                                            onDragEnd = {
                                                isDragging = false
                                                val velocity = velocityTracker.calculateVelocity()
                                                if (isVerticalDrag == false && isSidebarMode) {
                                                    // 按拖动方向或当前位置停靠到左侧或右侧
                                                    val maxOffset = ((this@BoxWithConstraints.maxWidth - sheetWidth) / 2).value
                                                    // A fling direction wins over position. Only a zero
                                                    // horizontal velocity falls back to the current
                                                    // offset, docking left when the panel sits left of
                                                    // center.
                                                    val dockLeft = when {
                                                        velocity.x < 0f -> true
                                                        velocity.x > 0f -> false
                                                        else -> sidebarOffsetDp < 0.dp
                                                    }
                                                    isDockedLeft = dockLeft
                                                    // onDragEnd is not a suspend context, so the dock
                                                    // animation is launched as a job rather than
                                                    // awaited.
                                                    sheetScope.launch {
                                                        // The dock target is ±maxOffset, half the free width
                                                        // beside the sheet. With a 1000 dp width and a 340
                                                        // dp sheet, it is -330 or 330.
                                                        sidebarOffset.animateTo(
                                                            if (dockLeft) -maxOffset else maxOffset,
                                                            tween(300, easing = AnimationTokens.EASE_STANDARD)
                                                        )
                                                    }
                                                } else if (isVerticalDrag == true) {
                                                    // 吸附到当前标签最近的高度
                                                    val anchors = listOfNotNull(
                                                        minHeightMap[selectedTab],
                                                        adjustedHeightMap[selectedTab],
                                                        adaptiveHeightMap[selectedTab]
                                                    )
                                                    // This snaps to the nearest of the tab's minimum,
                                                    // default and maximum heights. For tab 0 the anchors
                                                    // are 200, 400 and 750, so a release at 560 goes to
                                                    // 400 (160 away versus 190). On an exact tie
                                                    // minByOrNull keeps the first match, so 575 also
                                                    // goes to 400.
                                                    val target = anchors.minByOrNull { abs(it.value - currentHeight) }
                                                    // anchors comes from listOfNotNull, so it is empty
                                                    // only when the tab has none of the three entries,
                                                    // and then nothing snaps.
                                                    if (target != null) {
                                                        sheetScope.launch {
                                                            animatePanelHeight(
                                                                target,
                                                                tween(300, easing = AnimationTokens.EASE_STANDARD)
                                                            )
                                                        }
                                                    }
                                                }
                                            },
                                            onDragCancel = {
                                                isDragging = false
                                            }
                                        ) { change, dragAmount ->
                                            change.consume()
                                            // Every move event is recorded with its timestamp,
                                            // whatever the direction, so the release velocity
                                            // covers the whole gesture.
                                            velocityTracker.addPosition(change.uptimeMillis, change.position)
                                            // dragAmount, not these sums, moves the panel. The
                                            // sums only feed the direction choice below.
                                            dragDeltaX += dragAmount.x
                                            dragDeltaY += dragAmount.y
                                            if (isVerticalDrag == null) {
                                                // The direction is chosen once per gesture, from the
                                                // first move event, and kept until the next drag
                                                // starts. A tie counts as vertical: with dx = 5 and
                                                // dy = 5 the gesture resizes the panel.
                                                isVerticalDrag = abs(dragDeltaY) >= abs(dragDeltaX)
                                            }
                                            // Once a gesture is vertical it keeps resizing even if
                                            // it later moves sideways. A horizontal gesture
                                            // outside sidebar mode does nothing.
                                            if (isVerticalDrag == true) {
                                                // 计算新高度，限制在当前标签的最小与最大高度之间
                                                val deltaDp = with(dragDensity) { dragAmount.y.toDp() }.value
                                                // Dragging down gives a positive y, which shrinks
                                                // the panel. The pixel delta is converted to dp
                                                // first: at density 3, 30 px down makes the panel 10
                                                // dp shorter. getValue throws if the tab has no
                                                // entry, and coerceIn throws if the minimum is above
                                                // the maximum.
                                                currentHeight = (currentHeight - deltaDp).coerceIn(
                                                    minHeightMap.getValue(selectedTab).value,
                                                    adaptiveHeightMap.getValue(selectedTab).value
                                                )
                                            } else if (isSidebarMode) {
                                                // This is the same bound used when docking at
                                                // release: half the space left beside the sheet.
                                                val maxOffset = ((this@BoxWithConstraints.maxWidth - sheetWidth) / 2).value
                                                // A rightward drag gives a positive dx and moves the
                                                // panel right. At density 2, a 40 px move shifts it
                                                // 20 dp.
                                                val deltaDp = with(dragDensity) { dragAmount.x.toDp() }.value
                                                sheetScope.launch {
                                                    // Each move event launches its own snapTo. The
                                                    // offset is clamped to ±maxOffset so the panel never
                                                    // leaves the screen horizontally.
                                                    sidebarOffset.snapTo(
                                                        (sidebarOffset.value + deltaDp).coerceIn(-maxOffset, maxOffset)
                                                    )
                                                }
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The visible grab bar is 48 by 4 dp, but the whole full-width row
                                // of at least 48 dp around it receives the drag.
                                Box(
                                    modifier = Modifier
                                        .width(48.dp)
                                        .height(4.dp)
                                        .background(
                                            if (isDarkTheme) Color(0xFF444444) else Color.LightGray,
                                            RoundedCornerShape(2.dp)
                                        )
                                )
                            }

                            // 标签内容区，切换时带过渡动画
                            AnimatedContent(
                                targetState = selectedTab,
                                transitionSpec = {
                                    val direction = if (targetState > initialState) 1 else -1
                                    (fadeIn(tween(250, 50, AnimationTokens.EASE_DECELERATE)) +
                                        scaleIn(
                                            tween(300, easing = AnimationTokens.EASE_STANDARD),
                                            initialScale = 0.96f
                                        ) +
                                        slideInVertically(tween(300, easing = AnimationTokens.EASE_STANDARD)) {
                                            // New content slides in from 1/20 of its height.
                                            // Integer division applies, so a 400 px height moves
                                            // 20 px. A higher tab enters from below and a lower
                                            // tab from above.
                                            it / 20 * direction
                                        }) togetherWith
                                        (fadeOut(tween(180, easing = AnimationTokens.EASE_ACCELERATE)) +
                                            scaleOut(
                                                tween(250, easing = AnimationTokens.EASE_ACCELERATE),
                                                targetScale = 1.02f
                                            ) +
                                            slideOutVertically(tween(250, easing = AnimationTokens.EASE_ACCELERATE)) {
                                                -it / 20 * direction
                                            })
                                },
                                label = "tabContent"
                            ) { tab ->
                                tabContents[tab]()
                            }
                        }
                    }
                    
                    // 导航层
                    Box(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        val navDensity = LocalDensity.current
                        // 选中指示条的宽度与偏移（像素）
                        var indicatorWidth by remember { mutableFloatStateOf(0f) }
                        // The offset is in pixels and is animated rather than set, so the
                        // indicator slides between tabs instead of jumping.
                        val indicatorOffset = remember { Animatable(0f) }
                        // The indicator sits at selectedTab × indicatorWidth. With a 1080 px bar
                        // each slot is 270 px, so tab 2 starts at 540. Because the width is a key,
                        // the effect reruns once the bar is first measured.
                        LaunchedEffect(selectedTab, indicatorWidth) {
                            indicatorOffset.animateTo(
                                selectedTab * indicatorWidth,
                                tween(300, easing = AnimationTokens.EASE_STANDARD)
                            )
                        }
                        // The indicator is not drawn until the bar has been measured.
                        if (indicatorWidth > 0f) {
                            // The indicator is drawn before the NavigationBar in the same Box. The
                            // bar is padded 3 dp at the top, so the 3 dp indicator fills that
                            // strip above it.
                            Box(
                                modifier = Modifier
                                    .offset(x = with(navDensity) { indicatorOffset.value.toDp() })
                                    .width(with(navDensity) { indicatorWidth.toDp() })
                                    .height(3.dp)
                                    .background(
                                        MaterialTheme.colorScheme.primary,
                                        RoundedCornerShape(bottomStart = 2.dp, bottomEnd = 2.dp)
                                    )
                            )
                        }

                        // 底部导航栏
                        NavigationBar(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 3.dp)
                                .onSizeChanged { size ->
                                    // 首次测量时按四等分计算指示条宽度
                                    if (indicatorWidth == 0f && size.width > 0) {
                                        // The width is set only on the first non-zero measurement
                                        // and is not updated on later size changes. Dividing by 4
                                        // assumes exactly four tabs.
                                        indicatorWidth = size.width / 4f
                                    }
                                },
                            containerColor = panelBackgroundColor
                        ) {
                            // These indexes drive selectedTab, the height maps and tabContents, so
                            // all four must stay aligned.
                            val tabs = listOf(
                                NavItem("地图", R.drawable.travel_explore, 0),
                                NavItem("穿梭", R.drawable.acute, 1),
                                NavItem("实验", R.drawable.experiment, 2),
                                NavItem("关于", R.drawable.rate_review, 3)
                            )
                            
                            // Setting selectedTab restarts the height effect, moves the indicator
                            // and runs the content transition together.
                            tabs.forEach { tab ->
                                NavigationBarItem(
                                    selected = selectedTab == tab.index,
                                    onClick = {
                                        hapticFeedback(HapticType.VIRTUAL_KEY)
                                        selectedTab = tab.index
                                    },
                                    icon = {
                                        Icon(
                                            painter = painterResource(id = tab.icon),
                                            contentDescription = tab.label,
                                            modifier = Modifier.size(20.dp)
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = tab.label,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor = MaterialTheme.colorScheme.primary,
                                        selectedTextColor = MaterialTheme.colorScheme.primary,
                                        indicatorColor = Color.Transparent,
                                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // 年份标注文字（滚动显示）
        AnimatedVisibility(
            visible = yearTextVisible,
            enter = AnimationTokens.enterSlideUp(),
            exit = AnimationTokens.exitSlideDown()
        ) {
            // MarqueeText takes the text, modifier and color by position. With no alignment given,
            // the banner sits at the top start of the root Box, above the map and the sheet.
            MarqueeText(
                yearText,
                Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent)
                    .padding(8.dp),
                if (isDarkTheme) Color.White else Color.Black
            )
        }

        // 引导界面（模态）
        if (showGuide) {
            // This is drawn last, so the guide covers both the map and the panel.
            GuideScreen(
                onDismiss = { showGuide = false }
            )
        }
    }
}
