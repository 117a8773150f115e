/*
 * Builds the map screen: a WebView with overlay controls stacked in one Box, where each later
 * child draws above the earlier ones. Remembered flags decide which overlay shows (layer drawer,
 * fan menu, year slider, feedback card, scrolling notice), and the menu items and scrims flip
 * them. Every change to the year state goes through one LaunchedEffect, which cancels the previous
 * job and runs sliderYearUpdate against the WebView held in webViewState. The WebView reference
 * exists only after WebViewScreen reports it, and until then the actions that need it do nothing.
 */
package com.bradarel.historymap.ui.screen

import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bradarel.historymap.R
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.common.WebApi
import com.bradarel.historymap.ui.screen.panel.`ComposableSingletons$TimeSettingsContentKt`
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The caller's onWebViewCreated runs after the new WebView is stored locally, so the drawer and
 * rotate action can use it from then on.
 */
@Composable
fun WebViewScreenWithButton(
    onWebViewCreated: (WebView) -> Unit
) {

    val context = LocalContext.current
    // The State object itself is kept, and not only the delegate below, because sliderYearUpdate
    // receives the state and can read whichever WebView is current when it runs.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    var webView by webViewState
    val showFanMenu = remember { mutableStateOf(false) }
    val showYearSlider = remember { mutableStateOf(false) }
    // The initial year is read from Api.getYear() only when this screen is first composed;
    // remember keeps later recompositions from reading it again.
    val year = remember { mutableStateOf(Api.getYear()) }
    val showFeedback = remember { mutableStateOf(false) }
    val showLayers = remember { mutableStateOf(false) }

    val marqueeVisible = remember { mutableStateOf(false) }
    val marqueeText = remember { mutableStateOf("") }

    // Holds the most recent year-update coroutine so that the next year value can cancel it before
    // starting another; while dragging, superseded updates are stopped.
    var job by remember { mutableStateOf<Job?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Recomputed on every recomposition; only versionInfo.second is used, in the feedback card
    // title.
    val versionInfo = Utils.getAppVersionInfo(context)

    val density = LocalDensity.current
    // The insets can be null, for example before the view is attached, and then the padding falls
    // back to 0dp. A 63px bottom bar at density 2.625 gives 24dp, so the button sits 40dp above
    // the screen edge.
    val insets = ViewCompat.getRootWindowInsets(LocalView.current)?.getInsets(WindowInsetsCompat.Type.systemBars())
    val bottomPadding = if (insets != null) {
        with(density) { insets.bottom.toDp() }
    } else {
        0.dp
    }
    // Sizes the tap area beside the 250dp drawer: on a 411dp-wide screen that area is 161dp wide.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp

    //修改年份
    LaunchedEffect(year.value) {
        // The work runs in coroutineScope and not in the effect's own scope, so restarting the
        // effect would not stop it; this explicit cancel does. The effect also runs once at first
        // composition with the initial year, when webViewState may still hold null.
        job?.cancel()

        // The composition scope: the job is cancelled by the next year change, or when this
        // screen leaves composition.
        job = coroutineScope.launch {
            // The state is passed instead of its value so that a WebView created after launch is
            // still visible to the update.
            sliderYearUpdate(context, year, webViewState)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // Declared first, so every overlay below draws on top of the map. The notice fetch is
        // keyed by Api.getYear(), not by year.value.
        WebViewScreen(url = GlobalConfig.uriIndex, onWebViewCreated = { createdWebView ->
            webView = createdWebView
            onWebViewCreated(createdWebView)
            Api.getAnnos(context, Api.getYear()) { resp ->
                if (resp.length > 0) {
                    // Only a non-empty response shows the notice; an empty one leaves it hidden.
                    marqueeText.value = resp
                    marqueeVisible.value = true
                    // Launched in the composition scope so the animation outlives this callback
                    // and is cancelled when the screen leaves composition.
                    coroutineScope.launch {
                        marqueeAnimation(marqueeVisible)
                    }
                }
            }
        })

        //左侧图层区域控制面板
        AnimatedVisibility(
            visible = showLayers.value,
            enter = slideInHorizontally(initialOffsetX = { -it }),
            exit = slideOutHorizontally(targetOffsetX = { -it } ),
        ) {
            // Half-transparent surface, so the map stays faintly visible behind the drawer.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(250.dp)
                    .background(
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
                    )
                    .align(Alignment.TopStart)    // 总是显示在左边
            ) {
                // Before the WebView exists, the drawer slides in empty.
                webView?.let { DrawerContent(webView = it) }
            }
        }
        // 点击抽屉外区域收起图层面板
        if (showLayers.value) {
            // Covers only the width right of the drawer, so taps inside the drawer still reach its
            // content. It exists only while the drawer is shown, and a tap runs drawerCloseEffect
            // on showLayers.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(screenWidth - 250.dp)
                    .align(Alignment.TopEnd)
                    .clickable { coroutineScope.launch { drawerCloseEffect(showLayers) } }
            )
        }


        // 切换菜单显示状态
        val toggleFan = { showFanMenu.value = !showFanMenu.value; showLayers.value = false }
        // 饼状按钮
        FloatingActionButton(
            onClick = toggleFan,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp + bottomPadding),
            shape = RectangleShape,
            containerColor = Color.Transparent,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
        ) {
            // The button is transparent, square and flat, so only this icon is visible. Tapping it
            // toggles the fan menu and always hides the layer drawer.
            `ComposableSingletons$MapHomeScreenKt`.fabIcon()
        }
        // 扇状菜单
        if (showFanMenu.value) {                // 点击关闭扇状菜单
            // The scrim comes before the menu Box, so it lies underneath: taps on items reach the
            // menu, while taps anywhere else close it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickable {
                        showFanMenu.value = false
                    }
            )
            // Uses the same alignment and padding as the button, so the fan opens centred on the
            // button's position.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 16.dp + bottomPadding),
                contentAlignment = Alignment.Center
            ) {
                // 提前定义好菜单点击时的外部动作
                val menuItems = listOf(
                    MenuItem("反馈", Icons.Default.EditNote) {
                        // Each item that opens another panel closes the menu first, so the scrims
                        // never stack.
                        showFanMenu.value = false
                        showFeedback.value = true
                    },
                    MenuItem("旋转", Icons.Default.ScreenRotation) {
                        // Rotate leaves the menu open so it can be pressed repeatedly, and it does
                        // nothing until the WebView exists.
                        webView?.let { WebApi.rotate(it) }
                    },
                    MenuItem("穿梭", Icons.Default.History) {
                        showFanMenu.value = false
                        showYearSlider.value = true
                    },
                    MenuItem("图层", Icons.Default.Layers) {
                        showFanMenu.value = false
                        showLayers.value = true
                    }
                )
                FanMenu(menuItems = menuItems)
            }
        }
        //底部年份滑动条
        if (showYearSlider.value) {             // 点击关闭年份滑动条
            // Declared before the slider card, so taps on the card do not reach this close
            // handler.
            Box(                                // 添加半透明背景框，点击后关闭年份滑动条
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)) // 半透明背景
                    .clickable {
                        showYearSlider.value = false
                    }
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 32.dp)
                    .align(Alignment.BottomCenter)  // 对齐到距离底部的位置
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = MaterialTheme.shapes.medium
                    )
                    .padding(16.dp)
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(  // 在滑动条上方显示当前年份
                        text = Utils.formatYear(year.value),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Row(    // 使用Row布局来放置slider和按钮
                        modifier = Modifier.padding(vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 减一按钮
                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                            // Stops at GlobalConfig.yearMin. Each tap changes year.value and so
                            // restarts the update effect.
                            IconButton(
                                onClick = {
                                    if (year.value > GlobalConfig.yearMin) year.value--
                                }
                            ) {
                                `ComposableSingletons$TimeSettingsContentKt`.minusIcon()
                            }

                            // The range's ends label the step buttons.
                            Text(
                                text = "${GlobalConfig.yearMin}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }

                        // toInt truncates toward zero, so 1949.7 becomes 1949 and -220.6 becomes
                        // -220. Every drag step that lands on a new whole number starts a new
                        // update, and job cancellation drops the previous one.
                        Slider(
                            value = year.value.toFloat(),
                            onValueChange = { year.value = it.toInt() },
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 16.dp)
                                .height(8.dp),
                            valueRange = GlobalConfig.yearMin.toFloat()..GlobalConfig.yearMax.toFloat(),
                            steps = 0, // 0为连续滑动模式，否则为刻度数量
                            colors = SliderDefaults.colors(
                                thumbColor = MaterialTheme.colorScheme.onSurface,
                                activeTrackColor = MaterialTheme.colorScheme.onSurface,
                                inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                            )
                        )

                        // 加一按钮
                        Column(horizontalAlignment = Alignment.CenterHorizontally){
                            // Stops at GlobalConfig.yearMax, mirroring the decrement bound.
                            IconButton(
                                onClick = {
                                    if (year.value < GlobalConfig.yearMax) year.value++
                                }
                            ) {
                                `ComposableSingletons$TimeSettingsContentKt`.plusIcon()
                            }

                            Text(
                                text = "${GlobalConfig.yearMax}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            }
        }
        // Opened only from the feedback menu item, which has already closed the fan menu.
        if(showFeedback.value){
            // 添加半透明背景框，点击后关闭反馈框
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f)) // 半透明背景
                    .clickable {
                        showFeedback.value = false
                    }
            )
            // 80% of the width, capped at 400dp: on a 600dp-wide screen that gives 480dp, capped
            // to 400dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8f) // 限制宽度为屏幕宽度的80%
                    .widthIn(max = 400.dp)
                    .align(Alignment.Center)
                    .background(
                        color = MaterialTheme.colorScheme.background,
                        shape = MaterialTheme.shapes.medium
                    )
                    .padding(16.dp)
            ) {
                Column(
                    horizontalAlignment = Alignment.Start,
                ) {
                    // versionInfo.second is shown as the version label.
                    Text(text = "历史地图 APP V${versionInfo.second}",
                        style = MaterialTheme.typography.titleLarge.copy(color = MaterialTheme.colorScheme.onBackground))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("使用提示", style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onBackground))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("历史地图 App 终于又更新啦，目前尚处复更初期阶段，仅有基础的地图浏览功能，更多功能不断升级完善中……\n" +
                            "感谢理解与支持，如在使用过程中遇到任何疑问、或是相关功能建议，欢迎微信搜索「example_feedback」、或是扫描下方二维码添加公众号，在后台提交反馈：",
                        style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onBackground))
                    Spacer(modifier = Modifier.height(16.dp))

                    // 居中显示的图片
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .padding(top = 16.dp)
                    ) {
                        // Fixed at 120dp and centred within the full-width box.
                        Image(
                            painter = painterResource(id = R.drawable.wechat),
                            contentDescription = "反馈二维码",
                            modifier = Modifier
                                .size(120.dp)
                                .align(Alignment.Center)
                        )
                    }

                }
            }
        }
        // Drawn last, so it sits above every other overlay. It has no alignment, so it takes the
        // Box's top-start position.
        if (marqueeVisible.value) {
            MarqueeText(
                text = marqueeText.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Yellow)
                    .padding(8.dp)
            )
        }
    }

}
