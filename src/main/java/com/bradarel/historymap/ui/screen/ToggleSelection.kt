/*
 * Toggles task ids in a shared selection set held in two MutableState values. Adding any id turns
 * selection mode on, while removing the last id leaves the mode as it is until clearSelection
 * resets both.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState

/** 切换一个任务的选中状态；选中任意任务即进入选择模式 */
internal fun toggleSelection(
    selectedTaskIds: MutableState<Set<String>>,
    isSelectionMode: MutableState<Boolean>,
    taskId: String
) {
    val ids = selectedTaskIds.value
    selectedTaskIds.value = if (taskId in ids) ids - taskId else ids + taskId
    if (selectedTaskIds.value.isNotEmpty()) isSelectionMode.value = true
}

/** 清空选择并退出选择模式 */
internal fun clearSelection(
    selectedTaskIds: MutableState<Set<String>>,
    isSelectionMode: MutableState<Boolean>
) {
    selectedTaskIds.value = emptySet()
    isSelectionMode.value = false
}
