/*
 * Adds a map picked from the grid to the download queue and reports the outcome with a short
 * toast, added or already queued.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.widget.Toast

import com.bradarel.historymap.download.DownloadManager

/** 从网格添加到下载队列 */
suspend fun addMapToDownloadQueueFromGrid(
    downloadManager: DownloadManager,
    result: MapSearchResult,
    context: Context
) {
    // Arguments are positional: image URL, name, site, then thumbnail, falling back to imageUrl
    // when thumbUrl is empty.
    val addResult = downloadManager.addDownloadTask(
        result.imageUrl,
        result.name,
        result.site,
        if (result.thumbUrl.isNotEmpty()) result.thumbUrl else result.imageUrl
    )
    // Other statuses pass silently.
    when (addResult.status) {
        "added" -> Toast.makeText(context, "已添加到下载队列", Toast.LENGTH_SHORT).show()
        "duplicate" -> Toast.makeText(context, "该地图已在下载队列中", Toast.LENGTH_SHORT).show()
    }
}
