/*
 * Draws main content with a bottom sheet laid over it that the user drags up and down between
 * expanded (offset 0) and collapsed (offset equal to the sheet's measured height minus the peek
 * height). All moving state lives in the shared BottomSheetScaffoldState: each drag delta moves
 * bottomSheetOffset and updates bottomSheetState as it goes, and releasing the drag snaps to
 * whichever end is nearer. The sheet's measured height is recorded after every layout, and the
 * first layout parks a collapsed sheet at the peek position. When tabs are given, a tab row and
 * the selected tab's content replace sheetContent.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun rememberBottomSheetScaffoldState(): BottomSheetScaffoldState {
    // The remember call is unkeyed, so the same state object, along with its offset, sheet value
    // and selected tab, is kept across recompositions for as long as the caller stays in the
    // composition.
    return remember { BottomSheetScaffoldState() }
}

@Composable
fun BottomSheetScaffold(
    scaffoldState: BottomSheetScaffoldState,
    sheetContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    peekHeight: Dp = 56.dp,
    sheetShape: Shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
    sheetContainerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable () -> Unit,
    tabs: List<TabItem> = emptyList()
) {
    val density = LocalDensity.current
    // Holds the measured sheet height in pixels. It stays 0 until the first onGloballyPositioned
    // callback fills it in.
    val bottomSheetHeight = remember { mutableStateOf(0) }
    // The peek is converted to pixels because every offset and height in this function is in
    // pixels.
    val peekHeightPx = with(density) { peekHeight.toPx() }
    
    // 处理拖动状态
    val dragState = rememberDraggableState { delta ->
        val newOffset = scaffoldState.bottomSheetOffset.value + delta
        // This is the collapsed offset, where only the peek strip stays visible. For example, a
        // 600px sheet with a 168px peek gives 432.
        val maxOffset = bottomSheetHeight.value - peekHeightPx
        // Dragging down gives a positive delta and raises the offset. Clamping keeps the sheet
        // between fully expanded and fully collapsed.
        scaffoldState.bottomSheetOffset.value = newOffset.coerceIn(0f, maxOffset)
        
        // 根据偏移位置确定状态
        if (scaffoldState.bottomSheetOffset.value < maxOffset / 2) {
            // The sheet value follows the midpoint while the finger is still moving. With
            // maxOffset 432, an offset of 200 (below 216) reads as Expanded and an offset of 300
            // reads as Collapsed.
            scaffoldState.bottomSheetState.value = BottomSheetValue.Expanded
        } else {
            scaffoldState.bottomSheetState.value = BottomSheetValue.Collapsed
        }
    }
    
    // The Box stacks the sheet on top of the main content and pins it to the bottom edge.
    Box(modifier = modifier.fillMaxSize()) {
        // 主内容
        content()
        
        // 底部表单
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset {
                    // The offset is read inside the placement lambda, so a drag only re-places the
                    // sheet rather than recomposing it.
                    IntOffset(0, scaffoldState.bottomSheetOffset.value.roundToInt())
                }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStarted = { },
                    onDragStopped = { velocity ->
                        // 根据当前位置确定最终状态
                        val maxOffset = bottomSheetHeight.value - peekHeightPx
                        if (scaffoldState.bottomSheetOffset.value < maxOffset / 2) {
                            // The end position is chosen from position alone, using the same
                            // midpoint rule as during the drag. The offset jumps straight to 0 or
                            // to maxOffset.
                            scaffoldState.bottomSheetOffset.value = 0f
                            scaffoldState.bottomSheetState.value = BottomSheetValue.Expanded
                        } else {
                            scaffoldState.bottomSheetOffset.value = maxOffset
                            scaffoldState.bottomSheetState.value = BottomSheetValue.Collapsed
                        }
                    }
                )
                .onGloballyPositioned { coordinates ->
                    bottomSheetHeight.value = coordinates.size.height
                    // A collapsed sheet at offset 0 is taken as not yet placed, so the first layout
                    // parks the sheet with only the peek showing; an expanded one stays at 0. For
                    // example, a 600px sheet with a 168px peek (56dp at density 3) starts at
                    // offset 432.
                    if (scaffoldState.bottomSheetOffset.value == 0f &&
                        scaffoldState.bottomSheetState.value == BottomSheetValue.Collapsed) {
                        scaffoldState.bottomSheetOffset.value = bottomSheetHeight.value - peekHeightPx
                    }
                },
            shape = sheetShape,
            color = sheetContainerColor,
            tonalElevation = 8.dp
        ) {
            // The drag handle, the tab row and the content are stacked in this column. The whole
            // Surface responds to drags, not just the handle.
            Column(modifier = Modifier.fillMaxWidth()) {
                // 拖动手柄
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp, horizontal = 0.dp),
                ) {
                    // This only draws a grey bar at the centre of the sheet's top edge.
                    HorizontalDivider(
                        modifier = Modifier
                            .width(40.dp)
                            .height(4.dp)
                            .align(Alignment.Center),
                        thickness = 4.dp,
                        color = Color.Gray.copy(alpha = 0.5f)
                    )
                }
                
                // 内容区域
                if (tabs.isNotEmpty()) {
                    // The selected index is read from the shared state, so the chosen tab survives
                    // recomposition and can be set from outside.
                    TabRow(
                        selectedTabIndex = scaffoldState.selectedTabIndex.intValue,
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.primary
                    ) {
                        // Clicking a tab writes its list index into the shared state, which
                        // recomposes both the row and the content below it.
                        tabs.forEachIndexed { index, tab ->
                            Tab(
                                selected = scaffoldState.selectedTabIndex.intValue == index,
                                onClick = { scaffoldState.selectedTabIndex.intValue = index },
                                text = { Text(tab.title) },
                                icon = { Icon(painter = painterResource(tab.icon), contentDescription = tab.title) }
                            )
                        }
                    }
                    
                    // 显示当前选中的标签页内容
                    if (scaffoldState.selectedTabIndex.intValue < tabs.size) {
                        // This guard handles an index that has run past the list. For example,
                        // index 2 after the tabs shrink from three to two falls back to
                        // sheetContent instead of indexing out of range.
                        tabs[scaffoldState.selectedTabIndex.intValue].content()
                    } else {
                        sheetContent()
                    }
                } else {
                    // When there are no tabs, sheetContent is the only body of the sheet.
                    sheetContent()
                }
            }
        }
    }
}
