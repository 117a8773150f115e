/*
 * A no-argument callback that pauses one download task, identified by its id, through the download
 * manager.
 */
package com.bradarel.historymap.ui.screen

import com.bradarel.historymap.download.DownloadManager
import com.bradarel.historymap.download.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PauseDownloadAction(
    private val coroutineScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val task: DownloadTask
) : Function0<Unit> {
    override fun invoke() {
        // The pause runs in a coroutine of the given scope, so its lifetime follows that scope.
        coroutineScope.launch {
            downloadManager.pauseDownload(task.id)
        }
    }
}
