/*
 * Shows an image in a full-screen dialog, driven by one progress value that animates from 0 to 1
 * on entry and back to 0 on exit. Every way of closing (back press, a tap on the backdrop, the
 * close button) only sets isDismissing; that starts the exit animation, and onDismiss is called
 * only after it finishes. Each frame, progress sets the backdrop's darkness, the content's
 * graphicsLayer transform and whether the close button is shown.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradarel.historymap.ui.theme.AnimationTokens
import kotlin.math.min

/**
 * 全屏图片查看器（带展开/收缩动画）。
 *
 * 动画逻辑：
 * - 有 [rect]（缩略图屏幕坐标）→ 从小图位置放大到全屏，关闭时收缩回去
 * - 无 [rect] → 透明度 + 缩放淡入
 *
 * @param model 图片模型
 * @param onDismiss 关闭回调
 * @param rect 缩略图在屏幕上的位置和大小；null 表示无几何信息
 */
@Composable
fun FullScreenImageViewer(
    model: Any,
    onDismiss: () -> Unit,
    rect: Rect? = null
) {
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    // Screen size in pixels gives the end geometry of the expand animation, in the same pixel
    // space as the thumbnail rect.
    val screenWidthPx = with(density) { config.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { config.screenHeightDp.dp.toPx() }

    // A rect with zero width or height takes the fade path, so the expand animation never starts
    // from a zero scale.
    val hasRect = rect != null && rect.width > 0 && rect.height > 0
    // 0 means hidden and 1 means fully shown; the value is remembered, so it survives
    // recomposition.
    val progress = remember { Animatable(0f) }
    // This flag never returns to false, so a second close request while collapsing does nothing.
    var isDismissing by remember { mutableStateOf(false) }

    // 入场动画
    LaunchedEffect(Unit) {
        // This runs once, on first composition. If closing starts mid-entry, the exit animateTo on
        // the same Animatable cancels this one.
        progress.animateTo(1f, animationSpec = tween(500, easing = AnimationTokens.EASE_STANDARD))
    }

    // 关闭动画
    if (isDismissing) {
        // Keyed on Unit inside the if, so it launches once when isDismissing turns true. It
        // animates down from whatever value p has reached.
        LaunchedEffect(Unit) {
            progress.animateTo(0f, animationSpec = tween(300, easing = AnimationTokens.EASE_ACCELERATE))
            // onDismiss is called only once progress reaches 0, after the collapse has finished.
            onDismiss()
        }
    }

    // Outside-click dismissal is off because the full-size Box below handles taps on the backdrop
    // itself.
    Dialog(
        onDismissRequest = { if (!isDismissing) isDismissing = true },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Reading progress.value here recomposes the dialog content on every animation frame.
        val p = progress.value

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = p * 0.92f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { if (!isDismissing) isDismissing = true }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Example: on a 1080x2400 screen with a 270x300 thumbnail at (100,500), startScale is
            // min(0.25, 0.125) = 0.125. At p=0 the layer is offset by (235-540, 650-1200) = (-305,
            // -550); at p=1 it has scale 1 and no offset.
            val animModifier = if (hasRect) {
                // ── 有 rect：从缩略图位置展开/收缩 ──
                val startW = rect!!.width
                val startH = rect.height
                val startCenterX = rect.left + startW / 2f
                val startCenterY = rect.top + startH / 2f
                val endCenterX = screenWidthPx / 2f
                val endCenterY = screenHeightPx / 2f

                // 缩放：从缩略图尺寸放大到全屏；取宽高比例中较小者作为起始缩放
                val startScale = min(startW / screenWidthPx, startH / screenHeightPx)
                // Scale is linear in p, from startScale up to 1.
                val scale = startScale + (1f - startScale) * p

                // 平移：中心点从缩略图中心移动到全屏中心
                val translateX = startCenterX + (endCenterX - startCenterX) * p - endCenterX
                val translateY = startCenterY + (endCenterY - startCenterY) * p - endCenterY

                // 透明度：前半段淡入
                val alpha = (p * 2f).coerceIn(0f, 1f)

                // Alpha is (p*2) clamped, so the content is fully opaque from p=0.5 onward, during
                // the first half of the entry animation.
                Modifier.graphicsLayer {
                    this.scaleX = scale
                    this.scaleY = scale
                    this.translationX = translateX
                    this.translationY = translateY
                    this.alpha = alpha
                }
            } else {
                // ── 无 rect：透明度 + 缩放淡入 ──
                Modifier.graphicsLayer {
                    // Scale goes from 90% to 100% while alpha follows p directly.
                    val s = 0.9f + 0.1f * p
                    scaleX = s
                    scaleY = s
                    alpha = p
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(animModifier),
                contentAlignment = Alignment.TopStart
            ) {
                ZoomableImage(model = model, contentDescription = "全屏图片")

                // 关闭按钮
                if (p > 0.6f) {
                    // The button is composed only while p > 0.6, so it is absent early in entry
                    // and vanishes again during exit. Its own clickable takes the tap instead of
                    // the backdrop.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                            .graphicsLayer {
                                // The button fades in from 0.6 to 1.0; for example, p=0.8 gives
                                // (0.2/0.4) = 0.5 alpha.
                                alpha = ((p - 0.6f) / 0.4f).coerceIn(0f, 1f)
                            }
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { if (!isDismissing) isDismissing = true }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "关闭",
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
