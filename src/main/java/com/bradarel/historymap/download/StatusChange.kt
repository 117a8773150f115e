/*
 * Pairs a task id with its new DownloadStatus, plus the cause when one is given; error defaults to
 * null.
 */
package com.bradarel.historymap.download

data class StatusChange(
    val taskId: String,
    val status: DownloadStatus,
    val error: Throwable? = null // 携带异常信息
)
