/*
 * Draws a list of items as small round buttons spread over a quarter circle to the left of and
 * above a shared center, and animates them in and out when the expanded flag changes. Each item
 * has its own Animatable, kept across recompositions, and a LaunchedEffect keyed on the flag
 * drives them. Each button's graphics layer reads that value as its scale and opacity.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * 扇形菜单组件。
 * 以动画方式显示或隐藏一组小圆按钮，按钮沿四分之一圆排列。
 */
@Composable
fun FanMenu(
    menuItems: List<MenuItem>,
    radius: Dp = 120.dp,
    isExpanded: Boolean = true
) {
    val coroutineScope = rememberCoroutineScope()

    // 每个按钮的缩放动画状态
    val scaleAnimatables = remember(menuItems.size) {
        // Starting at the current target means the first composition shows the menu already at
        // rest, so the effect's first run has nothing to animate; a change in item count rebuilds
        // the list the same way.
        List(menuItems.size) { Animatable(if (isExpanded) 1f else 0f) }
    }

    // A flag change cancels the running coroutines, and animateTo continues from each item's
    // current value, so reversing mid-animation starts from the partial scale.
    LaunchedEffect(isExpanded) {
        if (isExpanded) {
            scaleAnimatables.forEachIndexed { index, animatable ->
                launch {
                    // 按索引依次错开弹出
                    delay(index * 30L)
                    animatable.animateTo(
                        1f,
                        animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)
                    )
                }
            }
        } else {
            // Reversing makes the last item collapse first and the first item last, mirroring the
            // expand order.
            scaleAnimatables.reversed().forEachIndexed { index, animatable ->
                launch {
                    delay(index * 30L)
                    animatable.animateTo(
                        0f,
                        animationSpec = tween(200, easing = FastOutLinearInEasing)
                    )
                }
            }
        }
    }

    Box(contentAlignment = Alignment.Center) {
        menuItems.forEachIndexed { index, item ->
            val angle = if (menuItems.size > 1) 90f / (menuItems.size - 1) * index else 0f
            val radians = angle.toRadians()
            // An angle of 0 gives an offset of (-radius, 0), straight left, and 90 gives (0,
            // -radius), straight up; three items get 0, 45 and 90 degrees, and a single item sits
            // at the left.
            val x = -radius * cos(radians)
            val y = -radius * sin(radians)

            Box(
                modifier = Modifier
                    .offset(x = x, y = y)
                    .graphicsLayer {
                        // Reading the value inside the layer block redraws only the layer each
                        // frame, and tying alpha to scale makes buttons fade as they shrink.
                        scaleX = scaleAnimatables[index].value
                        scaleY = scaleAnimatables[index].value
                        alpha = scaleAnimatables[index].value
                    }
                    .clickable { item.onClick() }
                    .size(50.dp)
                    .background(
                        Color.White.copy(alpha = 0.2f),
                        androidx.compose.foundation.shape.CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(24.dp),
                        tint = Color.Black
                    )
                    // A 1 dp gap keeps the label close under the 24 dp icon inside the 50 dp
                    // circle.
                    Spacer(modifier = Modifier.height(1.dp))
                    Text(
                        text = item.label,
                        color = Color.Black,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}

// 将角度转换为弧度的辅助函数
private fun Float.toRadians(): Float = Math.toRadians(this.toDouble()).toFloat()
