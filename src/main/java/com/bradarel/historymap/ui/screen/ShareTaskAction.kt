/*
 * Wraps one task as a no-argument function that, when invoked, passes the held scope, context and
 * task to shareFile.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import com.bradarel.historymap.download.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal class ShareTaskAction(
    private val task: DownloadTask,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        shareFile(coroutineScope, context, task)
    }
}
