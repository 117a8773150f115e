/*
 * Announces a new task, carrying both its id and the full DownloadTask.
 */
package com.bradarel.historymap.download

data class TaskAdded(
    val taskId: String,
    val task: DownloadTask
)
