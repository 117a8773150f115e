/*
 * Queues one search result for download, then shows a short toast telling whether it was newly
 * added or already in the queue.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.widget.Toast

import com.bradarel.historymap.download.DownloadManager

/** 添加地图到下载队列 */
suspend fun addMapToDownloadQueue(
    downloadManager: DownloadManager,
    result: MapSearchResult,
    context: Context
) {
    // When thumbUrl is empty, the full image URL is passed as the thumbnail instead.
    val addResult = downloadManager.addDownloadTask(
        result.imageUrl,
        result.name,
        result.site,
        if (result.thumbUrl.isNotEmpty()) result.thumbUrl else result.imageUrl
    )
    // Any status other than "added" or "duplicate" shows no toast.
    when (addResult.status) {
        "added" -> Toast.makeText(context, "已添加到下载队列", Toast.LENGTH_SHORT).show()
        "duplicate" -> Toast.makeText(context, "该地图已在下载队列中", Toast.LENGTH_SHORT).show()
    }
}
