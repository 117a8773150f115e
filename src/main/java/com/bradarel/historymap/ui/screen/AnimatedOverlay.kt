package com.bradarel.historymap.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.bradarel.historymap.ui.theme.AnimationTokens

/**
 * 基于 [Dialog] 的动画全屏覆层。
 *
 * ## 与 AnimatedDialog 的区别
 *
 * | 特性 | AnimatedOverlay | AnimatedDialog |
 * |------|----------------|---------------|
 * | 底层组件 | Compose Dialog | Compose Dialog |
 * | 动画模式 | **特定组合动画** | 参数化入场模式 |
 * | 遮罩层 | 深黑 (0.85) | 标准半透明 (0.6) |
 *
 * @param visible 控制显隐（外部 mutableState）
 * @param onDismiss 关闭回调
 * @param dismissOnClickOutside 点击遮罩是否关闭
 * @param content 覆层内部内容
 *
 * @see AnimatedDialog 通用弹窗容器（居中/全屏模式）
 * @see AnimationTokens 统一动画 Token
 */
@Composable
fun AnimatedOverlay(
    visible: Boolean,
    onDismiss: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    content: @Composable () -> Unit
) {
    // The platform default width is off so the 0.85 scrim can fill the whole window. Back press
    // always dismisses here and cannot be switched off by a parameter. The window exists only
    // while the content is visible or still animating out.
    val visibleState = remember { MutableTransitionState(visible) }.apply { targetState = visible }
    if (!visible && visibleState.isIdle) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false
        )
    ) {
        // Entering takes 500ms and exiting takes 300ms, so closing feels faster. The scale goes
        // from 0.9 to 1.0 on enter and back to 0.9 on exit.
        AnimatedVisibility(
            visibleState = visibleState,
            // 打开时：scaleIn(0.9→1.0) + fadeIn → 500ms
            enter = scaleIn(
                animationSpec = tween(
                    durationMillis = 500,
                    easing = AnimationTokens.EASE_STANDARD
                ),
                initialScale = 0.9f
            ) + fadeIn(
                animationSpec = tween(
                    durationMillis = 500,
                    easing = AnimationTokens.EASE_DECELERATE
                )
            ),
            // 关闭时：快速缩小 + 淡出 → 300ms
            exit = scaleOut(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = AnimationTokens.EASE_ACCELERATE
                ),
                targetScale = 0.9f
            ) + fadeOut(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = AnimationTokens.EASE_ACCELERATE
                )
            )
        ) {
            // 深黑遮罩 (0.85 不透明度)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // With `indication = null` there is no ripple. Taps still land here when
                        // `dismissOnClickOutside` is false, so they are swallowed rather than
                        // closing the overlay. Taps on content that does not consume them also
                        // reach this handler.
                        if (dismissOnClickOutside) onDismiss()
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The content sits top-start on the full-screen scrim with no padding, unlike the
                // centered dialog.
                content()
            }
        }
    }
}
