/*
 * Room row for one download, keyed by a string id, holding the source and display text, local
 * path, byte counts, status and creation time; progress and readable sizes are computed from the
 * byte counts on each read.
 */
package com.bradarel.historymap.download

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "download_task")
data class DownloadTask(
    @PrimaryKey
    val id: String,
    val url: String,
    val title: String,
    val subtitle: String = "",
    val thumbnailUrl: String = "",
    val savedPath: String = "",
    val totalSize: Long = 0L,
    val downloadedSize: Long = 0L,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val createTime: Long = System.currentTimeMillis(),
    val tag: String = "",
    val error: String? = null
) {
    /**
     * Stays 0 while totalSize is 0, which avoids a division by zero; 512 of 2048 bytes gives 0.25.
     */
    val progress: Float
        get() = if (totalSize > 0) downloadedSize.toFloat() / totalSize else 0f
    
    val formattedDownloadedSize: String
        get() = formatSize(downloadedSize)
    
    val formattedTotalSize: String
        get() = formatSize(totalSize)
    
    private fun formatSize(size: Long): String {
        // Integer division truncates, so 1536 bytes shows as 1 KB and 1048575 shows as 1023 KB.
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            else -> "${size / (1024 * 1024 * 1024)} GB"
        }
    }
}
