/*
 * Plays a timed splash sequence: one LaunchedEffect starts a coroutine per stage, each waits a
 * fixed delay from the effect's start and then drives its own Animatable values, and every frame
 * the composable reads those values to draw a background canvas, a compass ring, a stamp, the
 * launcher icon and a brush stroke. Each element's entry and exit values are multiplied at draw
 * time, so a fade-in and a later fade-out never share one Animatable. The background canvas is
 * composited offscreen so its Clear-blended shape cuts a hole through the paper colour and ink.
 * The last stage fades the whole layer and only then calls onAnimationComplete, 2320 + 320 + 320 =
 * 2960 ms after the effect starts.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Splash 过渡动画屏
 *
 * 动画流程：
 * 水墨晕染 — 全屏宣纸色带极微纹理
 * Logo 淡入 + 放大
 * 罗盘圆环沿绘制（角度度盘 + 刻度）
 * 印章效果（旋转盖印）
 * 笔触勾勒（毛笔描边延伸）
 * 墨水晕染破开背景（黑洞扩张 + 边缘晕染）
 * Logo 飞向导航（收缩消失）
 *
 * 最后整体淡出，并回调 onAnimationComplete
 */
@Composable
fun SplashTransitionScreen(
    onAnimationComplete: () -> Unit,
) {
    // ── 背景黑洞扩张进度 ──
    val bgRevealProgress = remember { Animatable(0f) }
    // Alpha of the outer Box's layer, so it fades every element at once; only the final stage
    // animates it.
    val bgAlpha = remember { Animatable(1f) }

    // ── 水墨晕染 ──
    val inkDropScale = remember { Animatable(0f) }
    // Scales the fixed alphas of the background ink shapes (0.06 for the outline, 0.12 for the
    // core, 0.08 for the splashes), so at 1 the ink is still faint.
    val inkDropAlpha = remember { Animatable(0f) }

    // ── Logo 淡入 + 放大 ──
    val iconScale = remember { Animatable(0.6f) }
    // Multiplied by iconExitAlpha in the image layer, so after the exit stage the icon ends at 1 ×
    // 0.3 = 0.3.
    val iconAlpha = remember { Animatable(0f) }

    // ── 罗盘圆环 ──
    val ringProgress = remember { Animatable(0f) }  // 0→1 弧度绘制
    val ringAlpha = remember { Animatable(0f) }

    // ── 印章 ──
    val stampScale = remember { Animatable(0f) }
    // Scale starts at 0, so the stamp grows out of its transform origin rather than fading in at
    // full size.
    val stampAlpha = remember { Animatable(0f) }
    // Degrees of Z rotation; the stamp turns 15° about the same off-centre pivot it scales from.
    val stampRotation = remember { Animatable(0f) }

    // ── 笔触 ──
    val brushStrokeProgress = remember { Animatable(0f) }
    // Multiplied by brushExitAlpha, so the stroke fades in and out without the two animations
    // fighting over one value.
    val brushStrokeAlpha = remember { Animatable(0f) }

    // ── Logo 飞向导航动画 ──
    val ringExitScale = remember { Animatable(1f) }
    // The ring is drawn with this value times ringAlpha, so it fades in to 0.8 and the exit fade
    // takes it to 0.
    val ringExitAlpha = remember { Animatable(0.8f) }
    // The exit values start at neutral values (1 for scales and alphas, 0 for the offset), so
    // their products change nothing until the exit stages run.
    val iconExitScale = remember { Animatable(1f) }
    val iconExitAlpha = remember { Animatable(1f) }
    // Measured in dp; the image layer multiplies it by density, so 340 moves the icon 340dp down.
    val iconExitOffsetY = remember { Animatable(0f) }
    val stampExitAlpha = remember { Animatable(1f) }
    val brushExitAlpha = remember { Animatable(1f) }

    // 启动动画序列
    LaunchedEffect(Unit) {
        // coroutineScope keeps the effect running until every stage finishes. The stages run
        // concurrently, so each delay counts from the effect's start, not from the end of the
        // previous stage. If the screen leaves composition first, the effect is cancelled and
        // onAnimationComplete is not called.
        coroutineScope {
            // 水墨晕染
            launch {
                delay(50)
                // The alpha finishes at 130 ms while the scale below runs until 400 ms, so the
                // blot is fully inked while it is still spreading.
                launch { inkDropAlpha.animateTo(1f, animationSpec = tween(80)) }
                // inkDropScale becomes the background polygon's radius factor; at 1 the nominal
                // radius is half the canvas diagonal.
                launch { inkDropScale.animateTo(1f, animationSpec = tween(350, easing = CubicBezierEasing(0.1f, 0f, 0.3f, 1f))) }
            }

            // Logo 淡入 + 放大
            launch {
                // From 280 ms: ringAlpha is done at 480 ms, iconAlpha at 530 ms and iconScale (0.6
                // → 1) at 600 ms.
                delay(280)
                launch { iconAlpha.animateTo(1f, animationSpec = tween(250, easing = CubicBezierEasing(0.15f, 0f, 0.25f, 1f))) }
                launch { iconScale.animateTo(1f, animationSpec = tween(320, easing = CubicBezierEasing(0.05f, 0f, 0.15f, 1f))) }
                launch { ringAlpha.animateTo(1f, animationSpec = tween(200)) }
            }

            // 罗盘圆环沿绘制
            launch {
                delay(550)
                // Sweeps the ring from 550 to 1000 ms; ticks start once progress passes 0.1 and
                // the inner dots once it passes 0.5.
                ringProgress.animateTo(1f, animationSpec = tween(450, easing = CubicBezierEasing(0.25f, 0f, 0.1f, 1f)))
            }

            // 印章效果
            launch {
                // From 900 ms: the stamp alpha is done at 1080 ms, the scale at 1280 ms and the
                // rotation at 1380 ms.
                delay(900)
                launch { stampScale.animateTo(1f, animationSpec = tween(380, easing = CubicBezierEasing(0.05f, 0f, 0.1f, 1f))) }
                launch { stampAlpha.animateTo(1f, animationSpec = tween(180)) }
                launch { stampRotation.animateTo(15f, animationSpec = tween(480, easing = CubicBezierEasing(0.05f, 0f, 0.15f, 1f))) }
            }

            // 笔触勾勒
            launch {
                // Starts at 1380 ms, just as the stamp rotation ends; the stroke reaches full
                // length at 1880 ms.
                delay(1380)
                launch { brushStrokeAlpha.animateTo(1f, animationSpec = tween(180)) }
                launch { brushStrokeProgress.animateTo(1f, animationSpec = tween(500, easing = CubicBezierEasing(0.2f, 0f, 0.3f, 1f))) }
            }

            // 墨水晕染破开背景
            launch {
                delay(1820)
                // The hole grows from 1820 to 2300 ms, overlapping the icon exit that starts at
                // 2200 ms.
                bgRevealProgress.animateTo(
                    1f,
                    animationSpec = tween(480, easing = CubicBezierEasing(0.08f, 0f, 0.35f, 1f))
                )
            }

            // Logo 飞向导航
            launch {
                delay(2200)
                // Scale and offset run 2200–2680 ms with the same easing, so the icon shrinks as
                // it moves down.
                launch { iconExitScale.animateTo(0.35f, animationSpec = tween(480, easing = CubicBezierEasing(0.3f, 0f, 0.5f, 1f))) }
                launch { iconExitOffsetY.animateTo(340f, animationSpec = tween(480, easing = CubicBezierEasing(0.3f, 0f, 0.5f, 1f))) }
                // delayMillis holds the fade for 100 ms, so it runs 2300–2680 ms and ends together
                // with the scale and offset. It stops at 0.3, so the icon stays faintly visible
                // until the layer fade removes it.
                launch { iconExitAlpha.animateTo(0.3f, animationSpec = tween(380, delayMillis = 100, easing = LinearEasing)) }
                launch { ringExitAlpha.animateTo(0f, animationSpec = tween(380, delayMillis = 100, easing = LinearEasing)) }
                // With no easing given, tween uses its default curve; the ring reaches 0.3 of its
                // size at 2680 ms.
                launch { ringExitScale.animateTo(0.3f, animationSpec = tween(480)) }
            }

            // 附属效果同步淡出
            launch {
                // Starts at 2120 ms, before the icon exit; the brush is gone by 2270 ms and the
                // stamp by 2300 ms.
                delay(2120)
                launch { stampExitAlpha.animateTo(0f, animationSpec = tween(180)) }
                launch { brushExitAlpha.animateTo(0f, animationSpec = tween(150)) }
            }

            // 淡出整个 Splash 后回调
            launch {
                delay(2320)
                // animateTo suspends until the 320 ms fade ends at 2640 ms, and the delay below
                // then holds the callback until 2960 ms.
                bgAlpha.animateTo(0f, animationSpec = tween(320))
                delay(320)
                onAnimationComplete()
            }
        }
    }

    // ── 配色 ──
    val isDark = isSystemInDarkTheme()
    // Colours follow the system dark setting, read during composition, not any app-level theme
    // value.
    val backgroundColor = if (isDark) Color(0xFF1A1A1A) else Color(0xFFF8F8F8)
    val inkColor = if (isDark) Color(0xFFD4A574) else Color(0xFF1A1A1A)
    val stampColor = if (isDark) Color(0xFFC4956A) else Color(0xFFB60001)
    val compassColor = if (isDark) Color(0xFF8B7355) else Color(0xFF333333)

    // ── 渲染 ──
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = bgAlpha.value },
        contentAlignment = Alignment.Center,
    ) {
        // 背景 — 水墨晕染 + 黑洞扩张
        SplashBackgroundWithReveal(
            inkDropScale = inkDropScale.value,
            inkDropAlpha = inkDropAlpha.value,
            inkColor = inkColor,
            isDark = isDark,
            backgroundColor = backgroundColor,
            bgRevealProgress = bgRevealProgress.value,
        )

        // The Column is centred by the outer Box and stacks the 200dp logo box above the 24dp
        // brush canvas.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logo + 特效层
            Box(contentAlignment = Alignment.Center) {
                // 罗盘圆环
                CompassRing(
                    progress = ringProgress.value,
                    alpha = ringAlpha.value * ringExitAlpha.value,
                    color = compassColor,
                    size = 200f,
                    exitScale = ringExitScale.value,
                )

                // 印章效果
                StampEffect(
                    scale = stampScale.value,
                    alpha = stampAlpha.value * stampExitAlpha.value,
                    rotation = stampRotation.value,
                    color = stampColor,
                    size = 60f,
                )

                // Logo 图标
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier
                        .size(120.dp)
                        .graphicsLayer {
                            // Entry and exit scales multiply: once both stages end the icon is
                            // drawn at 1 × 0.35 of its 120dp size.
                            scaleX = iconScale.value * iconExitScale.value
                            scaleY = iconScale.value * iconExitScale.value
                            alpha = iconAlpha.value * iconExitAlpha.value
                            // graphicsLayer translations are in pixels, hence the density factor
                            // turning the dp offset into pixels.
                            translationY = iconExitOffsetY.value * density
                            shadowElevation = 8f
                        },
                )
            }

            // 笔触勾勒延伸
            BrushStrokeFlourish(
                progress = brushStrokeProgress.value,
                alpha = brushExitAlpha.value * brushStrokeAlpha.value,
                color = inkColor,
                width = 160f,
            )
        }
    }
}

// ──────────────────────────────────────────────
//  背景 — 水墨晕染 + 黑洞扩张
// ──────────────────────────────────────────────

@Composable
private fun SplashBackgroundWithReveal(
    inkDropScale: Float,
    inkDropAlpha: Float,
    inkColor: Color,
    isDark: Boolean,
    backgroundColor: Color,
    bgRevealProgress: Float,
) {
    // 预分配 Path，避免每帧重复创建以减少 GC
    val inkDropPath = remember { Path() }
    val ringPath = remember { Path() }
    val revealPath = remember { Path() }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Offscreen compositing makes the Clear-blended reveal path erase only this
                // layer's own pixels, so whatever is behind the splash shows through the hole.
                compositingStrategy = CompositingStrategy.Offscreen
            },
    ) {
        // 底色
        drawRect(color = backgroundColor)

        // All background shapes and the reveal glow share this centre, which sits 60dp above the
        // canvas centre.
        val center = Offset(size.width / 2, size.height / 2 - 60.dp.toPx())

        // 水墨晕染扩散 — 不规则多边形（多边形高低频正弦叠加）
        if (inkDropScale > 0.01f) {
            // Example: on a 1080 × 2400 px canvas the diagonal is about 2631.8 px, so at scale 1
            // the nominal radius is about 1315.9 px.
            val maxRadius = sqrt(size.width * size.width + size.height * size.height) / 2f * inkDropScale
            val sides = 72
            inkDropPath.reset()
            // The range is inclusive, so the loop makes 73 points and the last one (angle 2π)
            // lands on the first.
            for (i in 0..sides) {
                val angle = (i.toFloat() / sides) * 2f * PI.toFloat()
                val irregularity = 0.03f * sin(angle * 6f)
                val easingVar = 0.02f * cos(angle * 3f)
                // The two sine terms add at most 0.03 + 0.02, so the edge stays within ±5% of
                // maxRadius, with six and three lobes mixed.
                val r = maxRadius * (1f + irregularity + easingVar)
                val x = center.x + cos(angle) * r
                val y = center.y + sin(angle) * r
                if (i == 0) inkDropPath.moveTo(x, y) else inkDropPath.lineTo(x, y)
            }
            inkDropPath.close()
            drawPath(path = inkDropPath, color = inkColor.copy(alpha = inkDropAlpha * 0.06f))

            // 墨滴核心
            val innerR = maxRadius * 0.3f
            ringPath.reset()
            // Builds 49 points around a core of 0.3 × maxRadius, with eight lobes of ±5%.
            for (i in 0..48) {
                val angle = (i.toFloat() / 48) * 2f * PI.toFloat()
                val r = innerR * (1f + 0.05f * sin(angle * 8f))
                val x = center.x + cos(angle) * r
                val y = center.y + sin(angle) * r
                if (i == 0) ringPath.moveTo(x, y) else ringPath.lineTo(x, y)
            }
            ringPath.close()
            drawPath(path = ringPath, color = inkColor.copy(alpha = inkDropAlpha * 0.12f))

            // 外层飞溅墨点
            for (i in 0 until 6) {
                // Since sin is in [−1, 1], each splash lies between 0.2 and 0.8 of maxRadius from
                // the centre; i = 0 gives 0.5.
                val splashDist = maxRadius * (0.5f + 0.3f * sin(i * 1.7f))
                // The six splashes are 60° apart, all turned 0.5 rad from the x axis.
                val splashAngle = (i.toFloat() / 6 * 2f * PI.toFloat()) + 0.5f
                val splashCenter = Offset(
                    center.x + cos(splashAngle) * splashDist,
                    center.y + sin(splashAngle) * splashDist
                )
                // Radii range from 0.02 to 0.06 of maxRadius; i = 0 gives 0.04.
                val splashRadius = maxRadius * 0.04f * (1f + 0.5f * sin(i * 2.3f))
                drawCircle(
                    color = inkColor.copy(alpha = inkDropAlpha * 0.08f),
                    radius = splashRadius,
                    center = splashCenter,
                )
            }
        }

        // 宣纸纹理暗示（极微格线）
        if (!isDark && inkDropScale > 0.3f) {
            // Ramps from 0 at scale 0.3 to 0.03 at scale 1; at scale 0.65 it is 0.5 × 0.03 =
            // 0.015. Only light theme draws it.
            val textureAlpha = ((inkDropScale - 0.3f) / 0.7f).coerceIn(0f, 1f) * 0.03f
            // Lines are spaced 40 px, not dp, from the top edge.
            for (y in 0 until size.height.toInt() step 40) {
                drawLine(
                    color = Color(0xFFCCCCCC).copy(alpha = textureAlpha),
                    start = Offset(0f, y.toFloat()),
                    end = Offset(size.width, y.toFloat()),
                    strokeWidth = 0.5f,
                )
            }
        }

        // ── 墨水晕染破开背景（黑洞扩张） ──
        if (bgRevealProgress > 0.01f) {
            // 扩张圆心点
            val yinPoint = center
            val diagonal = sqrt(size.width * size.width + size.height * size.height)
            // The hole grows from 0 to half the diagonal; at progress 0.5 its radius is a quarter
            // of the diagonal.
            val maxRevealRadius = diagonal / 2f * bgRevealProgress

            // 不规则多边形洞
            val sides = 72
            revealPath.reset()
            for (i in 0..sides) {
                val angle = (i.toFloat() / sides) * 2f * PI.toFloat()
                // Adding progress × 3 to the phase shifts the ±2% wobble as the hole grows, so its
                // edge does not keep the same shape.
                val irregularity = 0.02f * sin(angle * 5f + bgRevealProgress * 3f)
                val r = maxRevealRadius * (1f + irregularity)
                val x = yinPoint.x + cos(angle) * r
                val y = yinPoint.y + sin(angle) * r
                if (i == 0) revealPath.moveTo(x, y) else revealPath.lineTo(x, y)
            }
            revealPath.close()

            // With Clear the colour has no effect: every pixel inside the path becomes
            // transparent, including the ink and lines drawn earlier in this canvas.
            drawPath(
                path = revealPath,
                color = Color.Black,
                blendMode = BlendMode.Clear,
            )

            // 边缘晕染 glow（墨韵）
            if (bgRevealProgress > 0.3f) {
                // Glow alpha goes from 0 at progress 0.3 to 1 at 1, so the ring peaks at 0.3
                // alpha.
                val glowAlpha = ((bgRevealProgress - 0.3f) / 0.7f).coerceIn(0f, 1f)
                // A true circle 4dp outside the nominal hole radius, so it does not follow the
                // polygon's wobble.
                drawCircle(
                    color = inkColor.copy(alpha = 0.3f * glowAlpha),
                    radius = 4.dp.toPx() + maxRevealRadius,
                    center = yinPoint,
                    style = Stroke(width = 2f.dp.toPx()),
                )
            }
        }
    }
}

// ──────────────────────────────────────────────
//  罗盘圆环
// ──────────────────────────────────────────────

@Composable
private fun CompassRing(
    progress: Float,
    alpha: Float,
    color: Color,
    size: Float,
    exitScale: Float = 1f,
) {
    // Only the graphicsLayer follows exitScale, about the centre: at 0.3 the 200dp Canvas draws
    // its ring at 0.3 of its size.
    Canvas(
        modifier = Modifier
            .size(size.dp)
            .alpha(alpha)
            .graphicsLayer {
                scaleX = exitScale
                scaleY = exitScale
            },
    ) {
        // Inside the Canvas lambda, size is the Float parameter, because parameters shadow the
        // DrawScope.size member. The geometry follows the parameter, which is also the Canvas
        // size.
        val center = Offset(size.dp.toPx() / 2, size.dp.toPx() / 2)
        // Inset 8dp from the edge: with size 200 the radius is 92dp, which leaves room for the
        // round-capped stroke.
        val radius = (size.dp.toPx() / 2) - 8.dp.toPx()
        val strokeWidth = 1.5f.dp.toPx()

        // 圆环绘制动画
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2, radius * 2),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )

        // 刻度线（36 根，每根 10°）
        if (progress > 0.1f) {
            // Ticks appear along with the arc: progress 0.5 gives 18 ticks, covering the half
            // already swept.
            val tickCount = (36 * progress).toInt()
            for (i in 0 until tickCount) {
                // Tick i sits at i × 10° − 90°, so tick 0 is at the top, where the arc starts.
                val angle = Math.toRadians((i.toFloat() / 36 * 360f - 90f).toDouble()).toFloat()
                // 主刻度每 9 根用长刻度
                val isMajor = i % 9 == 0
                // Major ticks fall at i = 0, 9, 18 and 27 (top, right, bottom, left) and are twice
                // as long, drawn inward from the ring.
                val tickLen = if (isMajor) 10f.dp.toPx() else 5f.dp.toPx()
                val innerR = radius - tickLen
                val start = Offset(
                    center.x + kotlin.math.cos(angle) * innerR,
                    center.y + kotlin.math.sin(angle) * innerR,
                )
                val end = Offset(
                    center.x + kotlin.math.cos(angle) * radius,
                    center.y + kotlin.math.sin(angle) * radius,
                )
                // strokeWidth is given in raw pixels here, unlike the dp-based arc stroke.
                drawLine(
                    color = color,
                    start = start,
                    end = end,
                    strokeWidth = if (isMajor) 2f else 1f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // 内圈装饰点
        if (progress > 0.5f) {
            // The dots fade in over the second half of the sweep, reaching 0.3 colour alpha at
            // progress 1.
            val dotAlpha = ((progress - 0.5f) / 0.5f).coerceIn(0f, 1f)
            // Since y grows downward, −90° puts the first dot at the top and 90° at the bottom.
            for (angle in listOf(-90f, 0f, 90f, 180f)) {
                val rad = Math.toRadians(angle.toDouble()).toFloat()
                // Dot centres sit 20dp inside the ring: 72dp from the centre when size is 200.
                val dotR = radius - 20f.dp.toPx()
                val dotCenter = Offset(
                    center.x + kotlin.math.cos(rad) * dotR,
                    center.y + kotlin.math.sin(rad) * dotR,
                )
                drawCircle(
                    color = color.copy(alpha = dotAlpha * 0.3f),
                    radius = 8.dp.toPx(),
                    center = dotCenter,
                )
            }
        }
    }
}

// ──────────────────────────────────────────────
//  印章效果
// ──────────────────────────────────────────────

@Composable
private fun StampEffect(
    scale: Float,
    alpha: Float,
    rotation: Float,
    color: Color,
    size: Float,
) {
    val stampPath = remember { Path() }
    val innerPath = remember { Path() }
    // The canvas is a fixed 80dp, while the geometry below is sized from the size parameter.
    Canvas(
        modifier = Modifier
            .size(80.dp)
            .alpha(alpha)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                rotationZ = rotation
                // The pivot sits at 70% of the width and 30% of the height (56dp, 24dp of the 80dp
                // canvas), so scale and rotation both act about that point.
                transformOrigin = TransformOrigin(0.7f, 0.3f)
            },
    ) {
        // With size 60 the centre is at 30dp on each axis and the seal is 21dp square.
        val center = Offset(size.dp.toPx() / 2, size.dp.toPx() / 2)
        val sealSize = size.dp.toPx() * 0.35f

        // 方形印章轮廓
        stampPath.reset()
        // 15% of the seal side: 3.15dp when the seal is 21dp.
        val cornerR = sealSize * 0.15f
        stampPath.addRoundRect(
            RoundRect(
                left = center.x - sealSize / 2,
                top = center.y - sealSize / 2,
                right = center.x + sealSize / 2,
                bottom = center.y + sealSize / 2,
                cornerRadius = CornerRadius(cornerR),
            )
        )
        // The modifier already applies alpha, so the outline's effective opacity is 0.8 × alpha²;
        // at alpha 0.5 that is 0.2.
        drawPath(
            path = stampPath,
            color = color.copy(alpha = alpha * 0.8f),
            style = Stroke(width = 2f.dp.toPx()),
        )

        // 半透明填充
        drawPath(
            path = stampPath,
            color = color.copy(alpha = alpha * 0.15f),
        )

        // 内圈
        innerPath.reset()
        // Inset by cornerR on every side with half the corner radius; a 21dp seal gives a 14.7dp
        // inner square.
        innerPath.addRoundRect(
            RoundRect(
                left = center.x - sealSize / 2 + cornerR,
                top = center.y - sealSize / 2 + cornerR,
                right = center.x + sealSize / 2 - cornerR,
                bottom = center.y + sealSize / 2 - cornerR,
                cornerRadius = CornerRadius(cornerR * 0.5f),
            )
        )
        drawPath(
            path = innerPath,
            color = color.copy(alpha = alpha * 0.5f),
            style = Stroke(width = 1f.dp.toPx()),
        )
    }
}

// ──────────────────────────────────────────────
//  笔触勾勒延伸
// ──────────────────────────────────────────────

@Composable
private fun BrushStrokeFlourish(
    progress: Float,
    alpha: Float,
    color: Color,
    width: Float,
) {
    val mainPath = remember { Path() }
    val tailPath = remember { Path() }
    val dotsTailPath = remember { Path() }
    Canvas(
        modifier = Modifier
            .size(width = width.dp, height = 24.dp)
            .alpha(alpha),
    ) {
        // Both values are pixels; y is the vertical centre, 12dp down the 24dp canvas.
        val w = width.dp.toPx()
        val y = 24.dp.toPx() / 2
        // The visible length grows from 0 to the full width as progress goes to 1.
        val currentWidth = w * progress

        if (progress > 0.01f) {
            // 主笔触线条 — 波浪形毛笔描边
            mainPath.reset()
            mainPath.moveTo(0f, y)
            // One vertex every 2 px; the last x, steps × 2, never passes currentWidth.
            val steps = (currentWidth / 2).toInt()
            for (i in 0..steps) {
                val x = i * 2f
                val waveProgress = x / w
                // The phase uses the full width w, not currentWidth, so the wave keeps its shape
                // as the stroke extends: two periods across w, 1.5 px tall.
                val waveY = y + sin(waveProgress * PI.toFloat() * 4) * 1.5f
                mainPath.lineTo(x, waveY)
            }
            drawPath(
                path = mainPath,
                color = color.copy(alpha = 0.6f),
                style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
            )

            // 尾部渐隐
            val tailStart = w * 0.1f
            // Never less than tailStart, so before the tip passes 10% of the width the tail loop
            // below covers just one point.
            val tailEnd = tailStart + (currentWidth - tailStart).coerceAtLeast(0f)
            tailPath.reset()
            tailPath.moveTo(tailStart, y + 4.dp.toPx())
            for (i in tailStart.toInt()..tailEnd.toInt() step 2) {
                // t runs over 80% of the width, and the 3π factor gives 1.5 periods of a 1 px wave
                // along that span.
                val t = (i - tailStart) / (w * 0.8f)
                val ty = y + 4.dp.toPx() + sin(t * 3 * PI.toFloat()) * 1f
                tailPath.lineTo(i.toFloat(), ty)
            }
            drawPath(
                path = tailPath,
                color = color.copy(alpha = 0.3f),
                style = Stroke(width = 1f.dp.toPx(), cap = StrokeCap.Round),
            )

            // 起笔/收笔点
            if (progress > 0.8f) {
                // The dots fade in over the last fifth of the progress, up to 0.4 colour alpha.
                val dotAlpha = ((progress - 0.8f) / 0.2f).coerceIn(0f, 1f)
                val dots = listOf(
                    Offset(w * 0.15f, y - 5.dp.toPx()),
                    Offset(w * 0.85f, y - 4.dp.toPx()),
                    Offset(w * 0.5f, y + 6.dp.toPx()),
                )
                // The radius grows with the index: 1.5, 2 and 2.5dp.
                for ((idx, pos) in dots.withIndex()) {
                    drawCircle(
                        color = color.copy(alpha = dotAlpha * 0.4f),
                        radius = (1.5f + idx * 0.5f).dp.toPx(),
                        center = pos,
                    )
                }
            }

            // 尾部余墨飞白
            if (progress > 0.5f) {
                // Goes from 0 at progress 0.5 to 1 at 1, giving at most 0.5 colour alpha.
                val flickAlpha = ((progress - 0.5f) / 0.5f).coerceIn(0f, 1f)
                dotsTailPath.reset()
                // The flick starts 20dp behind the tip (never before x = 0) and curves to 8dp past
                // it, so it stays attached to the moving end.
                dotsTailPath.moveTo((currentWidth - 20.dp.toPx()).coerceAtLeast(0f), y)
                dotsTailPath.quadraticTo(
                    currentWidth,
                    y - 3.dp.toPx(),
                    currentWidth + 8.dp.toPx(),
                    y + 2.dp.toPx(),
                )
                drawPath(
                    path = dotsTailPath,
                    color = color.copy(alpha = flickAlpha * 0.5f),
                    style = Stroke(width = 1.5f.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}
