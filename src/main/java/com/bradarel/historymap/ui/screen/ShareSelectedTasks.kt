/*
 * Shares the selected completed tasks, taking them from the filtered list while a search query is
 * set, then hands both selection states to clearSelection.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradarel.historymap.download.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal suspend fun shareSelectedTasks(
    searchQuery: MutableState<String>,
    completedTasks: State<List<DownloadTask>>,
    filteredCompletedTasks: MutableState<List<DownloadTask>>,
    selectedTaskIds: MutableState<Set<String>>,
    coroutineScope: CoroutineScope,
    context: Context,
    isSelectionMode: MutableState<Boolean>
) {
    // An empty query takes the full completed list. Otherwise a selected task missing from the
    // filtered list is skipped: with ids {a, b} selected and only a filtered, just a is shared.
    val tasks = (
            if (searchQuery.value.isEmpty()) {
                completedTasks.value
            } else {
                filteredCompletedTasks.value
            }
            )
        .filter { selectedTaskIds.value.contains(it.id) }
    shareFiles(coroutineScope, context, tasks)
    clearSelection(selectedTaskIds, isSelectionMode)
}
