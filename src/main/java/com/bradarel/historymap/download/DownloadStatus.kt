package com.bradarel.historymap.download

/**
 * Declaration order fixes each ordinal, so reordering changes any value compared or stored by
 * ordinal.
 */
enum class DownloadStatus {
    PENDING,     // 等待中
    DOWNLOADING, // 下载中
    PAUSED,      // 暂停
    COMPLETED,   // 完成
    FAILED,      // 失败
    CANCELED
}
