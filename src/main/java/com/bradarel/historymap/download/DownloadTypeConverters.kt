/*
 * Stores DownloadStatus as its enum name, the text the DAO's status literals match; an unknown
 * stored name makes valueOf throw.
 */
package com.bradarel.historymap.download

import androidx.room.TypeConverter

class DownloadTypeConverters {
    @TypeConverter
    fun fromDownloadStatus(status: DownloadStatus): String {
        return status.name
    }
    
    @TypeConverter
    fun toDownloadStatus(status: String): DownloadStatus {
        return DownloadStatus.valueOf(status)
    }
}
