/*
 * Result of adding a download: a status string plus the task, if any.
 */
package com.bradarel.historymap.download

data class AddDownloadTaskResult(
    val status: String,
    val task: DownloadTask? = null
)
