/*
 * Room queries over the download_task table, split into Flow queries that emit again after the
 * table changes and suspend one-shot reads, counts and writes. Status is compared with stored enum
 * names such as 'COMPLETED' and 'DOWNLOADING', the text DownloadTypeConverters writes for
 * DownloadStatus. User-facing lists are ordered newest first by createTime. Any status other than
 * COMPLETED counts as unfinished, so those tasks are listed with the downloading ones.
 */
package com.bradarel.historymap.download

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadTaskDao {
    /**
     * Every task, newest first, re-emitted after any write to the table.
     */
    @Query("SELECT * FROM download_task ORDER BY createTime DESC")
    fun getAllTasks(): Flow<List<DownloadTask>>
    
    /**
     * 获取所有任务列表（同步版本）
     */
    @Query("SELECT * FROM download_task")
    suspend fun getAllTasksSync(): List<DownloadTask>
    
    /**
     * 获取所有任务的总大小（字节）
     */
    @Query("SELECT SUM(COALESCE(totalSize, downloadedSize)) FROM download_task")
    suspend fun getAllTasksTotalSizeBytes(): Long?
    
    @Query("SELECT * FROM download_task WHERE status != 'COMPLETED' ORDER BY createTime DESC")
    fun getDownloadingTasksFlow(): Flow<List<DownloadTask>>
    
    /**
     * 获取进行中的任务数量
     */
    @Query("SELECT COUNT(*) FROM download_task WHERE status = 'DOWNLOADING'")
    fun getDownloadingTaskCountFlow(): Flow<Int>
    
    /**
     * 获取进行中的任务数量（同步版本）
     */
    @Query("SELECT COUNT(*) FROM download_task WHERE status = 'DOWNLOADING'")
    suspend fun getDownloadingTaskCount(): Int
    
    /**
     * Complements the non-COMPLETED query above, so each task falls in exactly one of the two
     * lists.
     */
    @Query("SELECT * FROM download_task WHERE status = 'COMPLETED' ORDER BY createTime DESC")
    fun getCompletedTasksFlow(): Flow<List<DownloadTask>>
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM download_task WHERE id = :taskId")
    suspend fun getTaskById(taskId: String): DownloadTask?
    
    @Query("SELECT * FROM download_task WHERE url = :url")
    suspend fun getTaskByUrl(url: String): DownloadTask?

    /** 返回该地址最近一个已完成任务的保存路径 */
    @Query("SELECT savedPath FROM download_task WHERE url = :url AND status = 'COMPLETED' AND savedPath != '' ORDER BY createTime DESC LIMIT 1")
    suspend fun getCompletedLocalPathByUrl(url: String): String?
    
    @Query("SELECT * FROM download_task WHERE status = :status")
    suspend fun getTasksByStatus(status: DownloadStatus): List<DownloadTask>
    
    /**
     * REPLACE removes an existing row with the same id and writes the new one, so re-inserting a
     * task sets every column to the passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: DownloadTask)
    
    /**
     * Matches by primary key, so a task whose id is not stored changes no row.
     */
    @Update
    suspend fun update(task: DownloadTask)
    
    /**
     * Matches by primary key only, so the other fields of the passed task need not match the
     * stored row.
     */
    @Delete
    suspend fun delete(task: DownloadTask)
    
    /**
     * Counts the same rows that getDownloadingTasksFlow lists, unlike the DOWNLOADING-only counts
     * above.
     */
    @Query("SELECT COUNT(*) FROM download_task WHERE status != 'COMPLETED'")
    suspend fun getUnfinishedTaskCount(): Int
    
    /**
     * 获取所有任务总数
     */
    @Query("SELECT COUNT(*) FROM download_task")
    suspend fun getTaskCount(): Int
    
    /**
     * 获取完成的任务数量
     */
    @Query("SELECT COUNT(*) FROM download_task WHERE status = 'COMPLETED'")
    suspend fun getFinishedTaskCount(): Int
    
    /**
     * 根据标题搜索所有任务
     * 使用 LIKE 模糊匹配，支持搜索标题和副标题
     */
    @Query("SELECT * FROM download_task WHERE title LIKE '%' || :keyword || '%' OR subtitle LIKE '%' || :keyword || '%' ORDER BY createTime DESC")
    suspend fun searchAllTasksByTitle(keyword: String): List<DownloadTask>
    
    /**
     * 根据标题搜索已完成的任务
     */
    @Query("SELECT * FROM download_task WHERE status = 'COMPLETED' AND (title LIKE '%' || :keyword || '%' OR subtitle LIKE '%' || :keyword || '%') ORDER BY createTime DESC")
    suspend fun searchCompletedTasksByTitle(keyword: String): List<DownloadTask>
    
    /**
     * 根据标题搜索进行中的任务
     */
    @Query("SELECT * FROM download_task WHERE status != 'COMPLETED' AND (title LIKE '%' || :keyword || '%' OR subtitle LIKE '%' || :keyword || '%') ORDER BY createTime DESC")
    suspend fun searchDownloadingTasksByTitle(keyword: String): List<DownloadTask>
}
