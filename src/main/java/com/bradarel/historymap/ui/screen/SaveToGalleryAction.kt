/*
 * A no-argument callback that passes its scope, context and task to saveToGallery, in that order
 * rather than the constructor's order.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import com.bradarel.historymap.download.DownloadTask
import kotlinx.coroutines.CoroutineScope

internal class SaveToGalleryAction(
    private val task: DownloadTask,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        saveToGallery(coroutineScope, context, task)
    }
}
