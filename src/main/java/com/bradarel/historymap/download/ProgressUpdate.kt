/*
 * Carries one task's received and total byte counts, which line up with DownloadTask's
 * downloadedSize and totalSize.
 */
package com.bradarel.historymap.download

data class ProgressUpdate(
    val taskId: String,
    val receivedSize: Long,
    val totalSize: Long
)
