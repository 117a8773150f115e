/*
 * Scrolls one line of text from the right edge to past the left edge inside a clipped box, and
 * removes it after a set number of passes. An infinite transition drives a 0-to-1 fraction. The
 * layout turns that fraction into an x offset, and an effect watches the same fraction to count
 * passes. The layout also writes the measured text width into state, and that width sets the
 * animation length.
 */
package com.bradarel.historymap.ui.screen

import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bradarel.historymap.common.GlobalConfig

/**
 * speed is the pause in milliseconds before each pass, and padding divides the travel distance to
 * set the pass duration.
 */
@Composable
fun MarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Black, 
    speed: Int = 1000,
    padding: Float = 10f,
    spacing: Int=16,
    maxRepetitions: Int = 2 // 设置最大重复次数
) {
    // 状态管理：追踪跑马灯循环次数
    var currentRepetition by remember { mutableStateOf(0) }
    var isVisible by remember { mutableStateOf(true) } // 控制跑马灯显示

    val localDensity = LocalDensity.current
    val view = LocalView.current
    val rootWindowInsets = ViewCompat.getRootWindowInsets(view)
    val insets = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
    // Top system-bar inset in dp, or 0.dp when the view has no root insets yet.
    val systemBarPadding = if (rootWindowInsets != null && insets != null) {
        with(localDensity) { insets.top.toDp() }
    } else 0.dp

    var textContentWidth by remember { mutableStateOf(0) }
    var wholeWidth by remember { mutableStateOf(0) }

    val infiniteTransition = rememberInfiniteTransition()
    // One pass takes (textContentWidth + spacing) / padding seconds. For example, 200 px of text
    // with spacing 16 and padding 10 gives 21600 ms. Before the first measure the width is 0, so
    // 10000 ms is used.
    val offsetPercent by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (textContentWidth > 0) ((textContentWidth + spacing)/padding*1000).toInt() else 10000,
                easing = LinearEasing,
                delayMillis = speed
            ),
            repeatMode = RepeatMode.Restart
        )
    )

    var lastOffsetPercent by remember { mutableStateOf(0f) }
    LaunchedEffect(offsetPercent) {
        // 检测到offsetPercent从接近1f回到接近0f，则计为一次循环
        if (lastOffsetPercent > offsetPercent && offsetPercent < 0.1f) {
            Log.d(GlobalConfig.logTagApp,"currentRepetition: "+currentRepetition)
            currentRepetition++
            // 达到最大重复次数后停止
            if (currentRepetition >= maxRepetitions) {
                isVisible = false
            }
        }
        lastOffsetPercent = offsetPercent
    }

    // 只有在isVisible为true时才显示跑马灯
    if (!isVisible) return
    SubcomposeLayout(modifier = modifier.clipToBounds()) { constraints ->
        wholeWidth = constraints.maxWidth

        // This slot is only measured, with no width limit, to learn the text's natural width, and
        // is never placed.
        val width = subcompose("measure") {
            Text(text = text, color = color,
                overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        }.first().measure(Constraints()).width

        textContentWidth = width

        val totalContentWidth = wholeWidth + textContentWidth + spacing.dp.roundToPx()
        // At fraction 0 the text starts at the right edge, and at 1 it sits the spacing past the
        // left edge. With width 300, text 200 and spacing 32 px, fraction 0.5 gives x = 300 - 266
        // = 34.
        val xOffset = (wholeWidth - totalContentWidth * offsetPercent).toInt()

        // The placed copy carries the top system-bar padding, so the layout height includes it.
        val placeable = subcompose("text") {
            Text(
                text = text,
                modifier = Modifier.padding(top = systemBarPadding),
                color = color,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1
            )
        }.first().measure(Constraints())

        layout(constraints.maxWidth, placeable.height) {
            placeable.placeRelative(
                x = xOffset,
                y = 0
            )
        }
    }
}
