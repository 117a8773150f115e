/*
 * Pauses the downloads whose ids are selected, then hands both selection states to clearSelection.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState
import com.bradarel.historymap.download.DownloadManager

internal suspend fun pauseSelectedDownloads(
    manager: DownloadManager,
    selectedTaskIds: MutableState<Set<String>>,
    isSelectionMode: MutableState<Boolean>
) {
    // This runs before clearSelection, so the ids are read while the selection is still set.
    manager.pauseDownloads(selectedTaskIds.value.toList())
    clearSelection(selectedTaskIds, isSelectionMode)
}
