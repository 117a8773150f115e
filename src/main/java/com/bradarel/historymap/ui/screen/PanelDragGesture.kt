/*
 * Turns one drag gesture into either horizontal movement of the panel or a change in its height,
 * chosen once per gesture and kept until the gesture ends. All state is shared through the
 * caller's mutable holders. Start and cancel reset the direction and the running totals. During
 * the drag the panel follows the finger within clamped bounds. On release the panel animates to a
 * snap point: the left or right edge, or one of the current tab's three heights.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.detectPanelDrag(velocityTracker: VelocityTracker, isDragging: MutableState<Boolean>, isHorizontalDrag: MutableState<Boolean?>, cumulativeDragX: MutableFloatState, cumulativeDragY: MutableFloatState, isWideScreen: Boolean, panelWidth: Float, boxMaxWidth: Float, coroutineScope: CoroutineScope, minHeights: Map<Int, Dp>, maxHeights: Map<Int, Dp>, adjustedPanelHeights: Map<Int, Dp>, dragDensity: Density, horizontalOffset: State<Dp>, isPanelOnLeft: MutableState<Boolean>, horizontalOffsetAnimatable: Animatable<Float, AnimationVector1D>, panelHeightValue: MutableFloatState, selectedTabIndex: MutableIntState) {
        detectDragGestures(
            onDragStart = {
                isDragging.value = true
                isHorizontalDrag.value = null
                cumulativeDragX.floatValue = 0f
                cumulativeDragY.floatValue = 0f
                velocityTracker.resetTracking()
            },
            onDragEnd = {
                isDragging.value = false
                val wasHorizontal = isHorizontalDrag.value
                isHorizontalDrag.value = null
                cumulativeDragX.floatValue = 0f
                cumulativeDragY.floatValue = 0f
                // Snap horizontal drag to left/right
                if (wasHorizontal == true && isWideScreen) {
                    // The offset is measured from the centred position, so it is the panel
                    // centre's distance from the box centre.
                    val panelCenter = horizontalOffset.value.value
                    // Snaps to whichever side the centre is on. Example: box 800 and panel 300
                    // give ±250.
                    val targetOffset = if (panelCenter > 0f) (boxMaxWidth - panelWidth) / 2f else -(boxMaxWidth - panelWidth) / 2f
                    // A centre of exactly 0 counts as left, which matches the negative target
                    // chosen above.
                    isPanelOnLeft.value = panelCenter <= 0f
                    coroutineScope.launch { horizontalOffsetAnimatable.animateTo(targetOffset) }
                }
                // Snap vertical drag to min / adjusted / max based on velocity and proximity
                if (wasHorizontal == false) {
                    // This is in pixels per second, and positive y means a downward fling, so it
                    // is compared against a pixel threshold.
                    val velocity = velocityTracker.calculateVelocity().y
                    val height = panelHeightValue.floatValue
                    val tabIndex = selectedTabIndex.intValue
                    // Tabs missing from the maps fall back to 200/600/400, and the same fallbacks
                    // are used while dragging.
                    val minHeightDp = minHeights[tabIndex]?.value ?: 200f
                    val maxHeightDp = maxHeights[tabIndex]?.value ?: 600f
                    val adjustedHeightDp = adjustedPanelHeights[tabIndex]?.value ?: 400f
                    val velocityThreshold = with(dragDensity) { 100.dp.toPx() }
                    // A fast downward fling collapses the panel to min and a fast upward one
                    // expands it to max. Otherwise it goes to the nearest of the three heights,
                    // and a stable sort breaks ties in the order adjusted, min, max. Example: at
                    // height 320 with min 200, adjusted 400 and max 600, the distances are 80, 120
                    // and 280, so it picks 400.
                    val targetHeight = when {
                        velocity >= velocityThreshold -> minHeightDp
                        velocity <= -velocityThreshold -> maxHeightDp
                        else -> listOf(adjustedHeightDp, minHeightDp, maxHeightDp).sortedWith(compareBy { kotlin.math.abs(it - height) }).first()
                    }
                    coroutineScope.launch {
                        // Starts from the live value and writes each frame back into the shared
                        // height state.
                        animate(panelHeightValue.floatValue, targetHeight) { value, _ -> panelHeightValue.floatValue = value }
                    }
                }
                velocityTracker.resetTracking()
            },
            onDragCancel = {
                isDragging.value = false
                isHorizontalDrag.value = null
                cumulativeDragX.floatValue = 0f
                cumulativeDragY.floatValue = 0f
                velocityTracker.resetTracking()
            },
            onDrag = { change, dragAmount ->
                change.consume()
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                // Determine drag direction
                if (isHorizontalDrag.value == null) {
                    // The totals only grow while the direction is undecided, and that direction is
                    // locked once either axis passes 8 dp.
                    val totalX = cumulativeDragX.floatValue + dragAmount.x
                    val totalY = cumulativeDragY.floatValue + dragAmount.y
                    cumulativeDragX.floatValue = totalX
                    cumulativeDragY.floatValue = totalY
                    val threshold = with(dragDensity) { 8.dp.toPx() }
                    if (kotlin.math.abs(totalX) > threshold || kotlin.math.abs(totalY) > threshold) {
                        // Equal movement on both axes counts as vertical.
                        isHorizontalDrag.value = kotlin.math.abs(totalX) > kotlin.math.abs(totalY)
                    }
                }
                if (isHorizontalDrag.value == true && isWideScreen) {
                    // The pixel delta is converted to dp so it adds to the dp-valued offset.
                    val delta = with(dragDensity) { dragAmount.x.toDp() }.value
                    val newOffset = horizontalOffset.value.value + delta
                    val maxOffset = ((boxMaxWidth - panelWidth) / 2f)
                    // Keeps the panel between its left-edge and right-edge positions, the same
                    // limits that the release snap uses.
                    val clamped = newOffset.coerceIn(-maxOffset, maxOffset)
                    coroutineScope.launch { horizontalOffsetAnimatable.snapTo(clamped) }
                } else if (isHorizontalDrag.value == false) {
                    // Negated because dragging up (negative y) should make the panel taller.
                    val delta = with(dragDensity) { (-dragAmount.y).toDp() }.value
                    val newHeight = panelHeightValue.floatValue + delta
                    val tabIndex = selectedTabIndex.intValue
                    val minHeightDp = minHeights[tabIndex]?.value ?: 200f
                    val maxHeightDp = maxHeights[tabIndex]?.value ?: 600f
                    // Clamped to the current tab's range so the height never leaves its snap
                    // bounds while dragging.
                    panelHeightValue.floatValue = newHeight.coerceIn(minHeightDp, maxHeightDp)
                }
            }
        )
}
