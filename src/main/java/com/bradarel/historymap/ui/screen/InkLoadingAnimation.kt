/*
 * Draws a looping ink-drop loading indicator. A single Animatable sweeps from 0 to 1 every 800 ms,
 * and the Canvas turns that one progress value into three staggered spreading ink blots with
 * splatter dots, an open rotating ring and a pulsing centre dot. Progress is read only inside the
 * draw lambda, so each frame redraws the canvas without recomposing. Two remembered Path objects
 * are reset and rebuilt on every frame. Optional text sits under the square drawing area.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.ui.theme.AnimationTokens
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 水墨加载动画组件
 */
@Composable
fun InkLoadingAnimation(
    modifier: Modifier = Modifier,
    size: Dp = 100.dp,
    text: String? = null,
    color: Color = MaterialTheme.colorScheme.primary
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 主动画进度
        val inkProgress = remember { Animatable(0f) }
        // Keyed on Unit, so the loop starts once when the composable enters composition and is
        // cancelled when it leaves. Restart jumps back to 0 after each 800 ms pass.
        LaunchedEffect(Unit) {
            inkProgress.animateTo(
                targetValue = 1f,
                animationSpec = repeatable(
                    iterations = Int.MAX_VALUE,
                    animation = tween(800, easing = AnimationTokens.EASE_STANDARD),
                    repeatMode = RepeatMode.Restart
                )
            )
        }

        // 缓存 Path 对象，避免每帧重新创建
        val dropletPath = remember { Path() }
        // Holds the ring outline despite its name; the splatter dots are drawn as plain circles.
        val splashPath = remember { Path() }

        Box(
            modifier = Modifier.size(size),
            contentAlignment = Alignment.Center
        ) {
            // 绘制墨滴扩散效果
            Canvas(modifier = Modifier.size(size).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                // Here size is the Dp parameter converted to pixels. For example, 100.dp at
                // density 2 gives 200 px, a centre of (100, 100) and a maxRadius of 80, so blots
                // stay inside the box even with edge noise.
                val centerX = size.toPx() / 2
                val centerY = size.toPx() / 2
                val maxRadius = size.toPx() / 2.5f
                val progress = inkProgress.value

                // 绘制多层墨滴扩散波
                for (i in 0..2) {
                    val waveOffset = i * 0.25f
                    // Kotlin % keeps the sign of the dividend, so before a wave's offset the
                    // result is negative and is clamped to 0. At progress 0.3 the waves are 0.3,
                    // 0.05 and 0 (skipped). Waves therefore start 0.25 apart and do not wrap
                    // across the restart.
                    val waveProgress = ((progress - waveOffset) % 1f).coerceIn(0f, 1f)

                    // Skips blots smaller than 1% of the full radius.
                    if (waveProgress > 0.01f) {
                        val radius = maxRadius * waveProgress
                        // Fades linearly from 0.6 to 0 as the wave grows. The fill uses only 15%
                        // of it, so it peaks at 0.09.
                        val alpha = ((1f - waveProgress) * 0.6f).coerceIn(0f, 0.6f)

                        // 重用 Path 对象
                        dropletPath.reset()

                        // 不规则边缘的墨滴形状
                        val segments = 48
                        // Walks 49 points; the last one, at 2π, repeats the first, so the outline
                        // closes without a seam.
                        for (s in 0..segments) {
                            val angle = (s / segments.toFloat()) * 2 * PI.toFloat()

                            // 添加噪声使边缘不规则
                            val noise = sin(angle * 5 + i * 1.2f) * 0.04f +
                                       cos(angle * 3 + i * 0.8f) * 0.02f

                            // The noise mixes 5-lobe and 3-lobe terms with a phase per wave,
                            // bending the radius by at most 6% so each wave has a different ragged
                            // edge.
                            val currentRadius = radius * (1f + noise)
                            val x = centerX + cos(angle) * currentRadius
                            val y = centerY + sin(angle) * currentRadius

                            if (s == 0) {
                                dropletPath.moveTo(x, y)
                            } else {
                                dropletPath.lineTo(x, y)
                            }
                        }
                        dropletPath.close()

                        // 渐变墨色
                        drawPath(
                            path = dropletPath,
                            color = color.copy(alpha = alpha * 0.15f)
                        )

                        // 边缘飞墨溅点
                        for (s in 0..3) {
                            // Four dots sit at quarter turns, rotated a further 0.7 rad per wave
                            // so the layers do not line up.
                            val splashAngle = (s / 4f) * 2 * PI.toFloat() + i * 0.7f
                            // The distance swings between 40% and 80% of the wave radius, and the
                            // dot size grows with the wave at 6% of it.
                            val splashDist = radius * (0.6f + sin(s * 1.5f + i) * 0.2f)
                            val splashSize = radius * 0.06f

                            val splashX = centerX + cos(splashAngle.toDouble()).toFloat() * splashDist
                            val splashY = centerY + sin(splashAngle.toDouble()).toFloat() * splashDist

                            drawCircle(
                                color = color.copy(alpha = alpha * 0.1f),
                                radius = splashSize,
                                center = Offset(splashX, splashY)
                            )
                        }
                    }
                }

                // 中心旋转墨环
                if (progress > 0.05f) {
                    val dotRadius = maxRadius * 0.6f
                    // At progress 1 this is 0.2, so the value stays between 0.2 and 0.4 and the
                    // 0.1 floor is never reached.
                    val dotAlpha = ((1f - progress * 0.5f) * 0.4f).coerceIn(0.1f, 0.4f)

                    // 重用 Path 对象绘制环形
                    splashPath.reset()
                    val points = 60
                    // 角度单位为度
                    val startAngle = -90f + 180f * progress
                    // The start angle turns half a revolution per cycle from the top (−90° with y
                    // pointing down), and the sweep grows at 720° per cycle.
                    val sweepAngle = 360f * progress * 2
                    for (p in 0..points) {
                        // The sweep is capped at 350°, which is reached near progress 0.49. This
                        // leaves a 10° gap, and the path is never closed, so the ring always looks
                        // open.
                        val angle = (p / points.toFloat()) * sweepAngle.coerceAtMost(350f) + startAngle
                        val rad = Math.toRadians(angle.toDouble()).toFloat()

                        // 添加边缘不规则
                        val noise = sin(rad * 4) * 0.015f
                        val currentRadius = dotRadius * (1f + noise)

                        val x = centerX + cos(rad.toDouble()).toFloat() * currentRadius
                        val y = centerY + sin(rad.toDouble()).toFloat() * currentRadius

                        if (p == 0) {
                            splashPath.moveTo(x, y)
                        } else {
                            splashPath.lineTo(x, y)
                        }
                    }
                    // The stroke width is 2.5 pixels, not dp, so the line gets physically thinner
                    // on denser screens.
                    drawPath(
                        path = splashPath,
                        color = color.copy(alpha = dotAlpha),
                        style = Stroke(width = 2.5f)
                    )
                }

                // 动态中心点
                val centerPulse = sin(progress * 2 * PI.toFloat()) * 0.3f + 0.5f
                // Alpha follows one sine period per cycle: 0.5 at the start, 0.8 at progress 0.25
                // and 0.2 at 0.75. The radius of 4 is in pixels.
                drawCircle(
                    color = color.copy(alpha = centerPulse),
                    radius = 4f,
                    center = Offset(centerX, centerY)
                )
            }
        }

        // 加载文字
        if (text != null) {
            // The spacer and label are added only when text is non-null.
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
