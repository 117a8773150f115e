/*
 * Acts on a thumbnail's reported bounds by building a crossfading Coil request for the task's best
 * image source. It then stores the bounds and raises the full-screen flag. The request, bounds and
 * flag all live in states owned by the caller.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import coil.request.ImageRequest
import com.bradarel.historymap.download.DownloadTask

internal class ThumbnailBoundsAction(
    private val page: Int,
    private val context: Context,
    private val task: DownloadTask,
    private val isSelectionMode: MutableState<Boolean>,
    private val previewImageRequest: MutableState<ImageRequest?>,
    private val thumbnailBounds: MutableState<Rect?>,
    private val showFullScreenImage: MutableState<Boolean>
) : (Rect) -> Unit {
    override fun invoke(bounds: Rect) {
        // On any page but 0, or in selection mode, it returns early and leaves the three preview
        // states untouched.
        if (isSelectionMode.value || page != 0) {
            return
        }
        val imageUrl = getImageUrl()
        previewImageRequest.value =
            ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .build()
        // The request and bounds are written before the flag, so both are set by the time it turns
        // true.
        thumbnailBounds.value = bounds
        showFullScreenImage.value = true
    }

    // Prefers the saved file, then the thumbnail, then the original URL.
    private fun getImageUrl(): String {
        // An empty string counts as missing, so savedPath "" with a thumbnailUrl set returns the
        // thumbnailUrl.
        return if (task.savedPath.isNotEmpty()) {
            task.savedPath
        } else if (task.thumbnailUrl.isNotEmpty()) {
            task.thumbnailUrl
        } else {
            task.url
        }
    }
}
