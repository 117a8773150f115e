/*
 * Wraps one task as a no-argument function that, when invoked, hands the task's id and both
 * selection states to toggleSelection.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState
import com.bradarel.historymap.download.DownloadTask

internal class ToggleTaskSelectionAction(
    private val task: DownloadTask,
    private val selectedTaskIds: MutableState<Set<String>>,
    private val isSelectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        toggleSelection(selectedTaskIds, isSelectionMode, task.id)
    }
}
