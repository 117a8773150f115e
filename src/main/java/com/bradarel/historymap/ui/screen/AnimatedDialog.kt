package com.bradarel.historymap.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradarel.historymap.ui.theme.AnimationTokens

/**
 * 带动画的 Dialog 容器。
 *
 * 封装[Dialog] + [AnimatedVisibility] 的组合模式：
 * - **[fullscreen] = false（默认）**：居中弹窗 + 缩放淡入淡出动画。
 * - **[fullscreen] = true**：全屏详情页 + 全屏入场 / 出场动画。
 *
 * ## 使用方式
 * ```kotlin
 * AnimatedDialog(visible = showDelete, onDismissRequest = { showDelete = false }) {
 *     // 内容...
 * }
 *
 * AnimatedDialog(visible = showDetail, onDismissRequest = { showDetail = false }, fullscreen = true) {
 *     // 全屏详情内容...
 * }
 * ```
 *
 * @param visible 控制显隐（外部 mutableState，驱动 AnimatedVisibility）
 * @param onDismissRequest 关闭请求回调（如 `{ showDialog = false }`）
 * @param fullscreen 是否全屏模式（默认 false = 居中 Dialog）
 * @param dismissOnBackPress 是否响应返回键（默认 true）
 * @param dismissOnClickOutside 是否响应点击外部（默认 true）
 * @param content Dialog 内部内容
 *
 * @see AnimationTokens.enterScaleFade 居中 Dialog 入场动画
 * @see AnimationTokens.enterFullscreenDialog 全屏详情页入场动画
 */
@Composable
fun AnimatedDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    fullscreen: Boolean = false,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    content: @Composable () -> Unit
) {
    // The window exists only while the content is visible or still animating out, so a hidden
    // dialog takes no touches. Fullscreen mode turns off the platform default width so the box can
    // reach the screen edges.
    val visibleState = remember { MutableTransitionState(visible) }.apply { targetState = visible }
    if (!visible && visibleState.isIdle) return
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = !fullscreen
        )
    ) {
        // In each mode the enter and exit tokens are a matched pair. The exit animation only plays
        // while this Dialog is still composed.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = if (fullscreen) AnimationTokens.enterFullscreenDialog() else AnimationTokens.enterScaleFade(),
            exit = if (fullscreen) AnimationTokens.exitFullscreenDialog() else AnimationTokens.exitScaleFade()
        ) {
            // 半透明遮罩
            Box(
                modifier = Modifier
                    .then(
                        if (fullscreen) Modifier.fillMaxSize()
                        else Modifier.fillMaxWidth()
                    )
                    .background(
                        Color.Black.copy(alpha = 0.6f)
                    )
                    .then(
                        if (fullscreen) Modifier else Modifier.padding(24.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The background is applied before the padding, so the 0.6 scrim also covers the
                // padding. In centered mode the content is inset 24dp on every side of a
                // full-width box.
                content()
            }
        }
    }
}
