/*
 * Keeps a single shared registry of download tasks: rows in a database, mirrored in an in-memory
 * map and announced through an event bus. Each change reads the task from the map, writes the
 * changed copy to the DAO, replaces the map entry and then emits an event, so listeners hear only
 * of states already stored. Snapshot reads use the map, while counts, searches and flows go
 * straight to the DAO. The map is filled by a background job started at construction, and callers
 * that need it filled should join tasksLoaded first.
 */
package com.bradarel.historymap.download

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DownloadManager private constructor(private val context: Context) {

    private val database = DownloadDatabase.getInstance(context)
    internal val dao = database.downloadTaskDao()

    internal val eventBus = DownloadEventBus()

    /**
     * SupervisorJob keeps one failed coroutine launched here from cancelling the others, and
     * Dispatchers.IO keeps the database work off the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Read and written from several IO threads at once
    internal val tasks = ConcurrentHashMap<String, DownloadTask>()

    /**
     * Completes once the map holds the database rows. Until then lookups such as startDownload or
     * getDownloadTask find nothing and return false or null.
     */
    internal val tasksLoaded: Job

    private var downloadService: DownloadService

    init {
        tasksLoaded = scope.launch {
            loadTasksFromDb()
        }
        // Built after the load has been launched, so the load may still be running when the
        // service first uses this manager.
        downloadService = DownloadService(context, this)
    }

    companion object {
        @Volatile
        private var INSTANCE: DownloadManager? = null

        /**
         * Double-checked locking. The volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each building one. The
         * application context is kept so no Activity is held for the life of the process.
         */
        fun getInstance(context: Context): DownloadManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    private suspend fun loadTasksFromDb() {
        val taskList = dao.getAllTasksSync()
        // Clearing first leaves only rows that are in the database now.
        tasks.clear()
        taskList.forEach { task ->
            tasks[task.id] = task
        }
    }

    fun getAllDownloadTasks(): List<DownloadTask> {
        return tasks.values.toList()
    }

    fun getAllDownloadTasksFlow(): Flow<List<DownloadTask>> {
        return dao.getAllTasks()
    }

    fun getCompletedTasksFlow(): Flow<List<DownloadTask>> {
        return dao.getCompletedTasksFlow()
    }

    fun getDownloadingTasksFlow(): Flow<List<DownloadTask>> {
        return dao.getDownloadingTasksFlow()
    }

    suspend fun getAllDownloadTasksFromDb(): List<DownloadTask> {
        return dao.getAllTasksSync()
    }

    fun getDownloadTask(taskId: String): DownloadTask? {
        return tasks[taskId]
    }

    suspend fun addDownloadTask(
        url: String,
        title: String,
        subtitle: String = "",
        thumbnailUrl: String = "",
        autoStart: Boolean = true
    ): AddDownloadTaskResult {
        // Duplicates are found by URL in the database, not the map, so the check works before
        // tasksLoaded finishes. The existing task comes back unchanged whatever its status.
        val existingTask = dao.getTaskByUrl(url)
        if (existingTask != null) {
            return AddDownloadTaskResult("duplicate", existingTask)
        }

        val taskId = UUID.randomUUID().toString()
        val fileType = url.substringAfterLast('.', "")
        // PENDING is one of the states resumeDownload accepts, so a task added without autoStart
        // can be started later.
        val status = if (autoStart) DownloadStatus.DOWNLOADING else DownloadStatus.PENDING
        val task = DownloadTask(
            id = taskId,
            url = url,
            title = title,
            subtitle = subtitle,
            thumbnailUrl = thumbnailUrl,
            status = status,
            tag = fileType
        )
        // The row is stored before the map and the event, so a failed insert leaves neither in
        // place.
        dao.insert(task)
        tasks[taskId] = task
        eventBus.emitTaskAdded(taskId, task)
        return AddDownloadTaskResult("added", task)
    }

    suspend fun startDownload(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        // No status check is made here, so even a COMPLETED or CANCELED task becomes DOWNLOADING.
        // Compare resumeDownload.
        val updatedTask = task.copy(status = DownloadStatus.DOWNLOADING)
        dao.update(updatedTask)
        tasks[taskId] = updatedTask
        eventBus.emitStatusChange(taskId, DownloadStatus.DOWNLOADING)
        return true
    }

    suspend fun pauseDownload(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        val updatedTask = task.copy(status = DownloadStatus.PAUSED)
        dao.update(updatedTask)
        tasks[taskId] = updatedTask
        eventBus.emitStatusChange(taskId, DownloadStatus.PAUSED)
        return true
    }

    suspend fun resumeDownload(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        // Only PAUSED, FAILED and PENDING can resume. DOWNLOADING, COMPLETED and CANCELED return
        // false, and nothing is stored or emitted.
        if (task.status == DownloadStatus.PAUSED ||
            task.status == DownloadStatus.FAILED ||
            task.status == DownloadStatus.PENDING) {
            val updatedTask = task.copy(status = DownloadStatus.DOWNLOADING)
            dao.update(updatedTask)
            tasks[taskId] = updatedTask
            eventBus.emitStatusChange(taskId, DownloadStatus.DOWNLOADING)
            return true
        }
        return false
    }

    suspend fun cancelDownload(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        val updatedTask = task.copy(status = DownloadStatus.CANCELED)
        dao.update(updatedTask)
        tasks[taskId] = updatedTask
        eventBus.emitStatusChange(taskId, DownloadStatus.CANCELED)
        return true
    }

    suspend fun deleteDownload(taskId: String): Boolean {
        val task = tasks[taskId] ?: return false
        // Only the row and the map entry are removed. The file at savedPath is not touched here.
        dao.delete(task)
        tasks.remove(taskId)
        eventBus.emitTaskRemoved(taskId)
        return true
    }

    suspend fun pauseAllDownloads() {
        // filter copies the matching tasks into a list first, so replacing map entries inside
        // forEach does not change what is iterated. Each task is stored on its own, so a failure
        // partway leaves the earlier ones paused.
        tasks.values
            .filter { it.status == DownloadStatus.DOWNLOADING }
            .forEach { task ->
                val updatedTask = task.copy(status = DownloadStatus.PAUSED)
                dao.update(updatedTask)
                tasks[task.id] = updatedTask
                eventBus.emitStatusChange(task.id, DownloadStatus.PAUSED)
            }
    }

    suspend fun resumeAllDownloads() {
        tasks.values
            .filter { it.status == DownloadStatus.PAUSED }
            .forEach { task ->
                val updatedTask = task.copy(status = DownloadStatus.DOWNLOADING)
                dao.update(updatedTask)
                tasks[task.id] = updatedTask
                eventBus.emitStatusChange(task.id, DownloadStatus.DOWNLOADING)
            }
    }

    suspend fun deleteDownloads(taskIds: List<String>) {
        // Unknown ids are skipped without error, and a repeated id is deleted once and then
        // skipped.
        taskIds.forEach { taskId ->
            val task = tasks[taskId]
            task?.let {
                dao.delete(it)
                tasks.remove(taskId)
                eventBus.emitTaskRemoved(taskId)
            }
        }
    }

    suspend fun pauseDownloads(taskIds: List<String>) {
        taskIds.forEach { taskId ->
            val task = tasks[taskId]
            task?.let {
                val updatedTask = it.copy(status = DownloadStatus.PAUSED)
                dao.update(updatedTask)
                tasks[taskId] = updatedTask
                eventBus.emitStatusChange(taskId, DownloadStatus.PAUSED)
            }
        }
    }

    /**
     * Like startDownload, this makes no status check before setting DOWNLOADING.
     */
    suspend fun startDownloads(taskIds: List<String>) {
        taskIds.forEach { taskId ->
            val task = tasks[taskId]
            task?.let {
                val updatedTask = it.copy(status = DownloadStatus.DOWNLOADING)
                dao.update(updatedTask)
                tasks[taskId] = updatedTask
                eventBus.emitStatusChange(taskId, DownloadStatus.DOWNLOADING)
            }
        }
    }

    suspend fun getDownloadTaskCount(): Int {
        return dao.getTaskCount()
    }

    suspend fun getUnfinishedTaskCount(): Int {
        return dao.getUnfinishedTaskCount()
    }

    suspend fun getFinishedTaskCount(): Int {
        return dao.getFinishedTaskCount()
    }

    suspend fun getDownloadingTaskCount(): Int {
        return dao.getDownloadingTaskCount()
    }

    fun getDownloadingTaskCountFlow(): Flow<Int> {
        return dao.getDownloadingTaskCountFlow()
    }

    suspend fun getAllTasksTotalSizeBytes(): Long {
        // A null total from the DAO becomes 0.
        return dao.getAllTasksTotalSizeBytes() ?: 0L
    }

    suspend fun getCompletedLocalPathByUrl(url: String): String? {
        return dao.getCompletedLocalPathByUrl(url)
    }

    suspend fun searchCompletedTasksByTitle(keyword: String): List<DownloadTask> {
        return dao.searchCompletedTasksByTitle(keyword)
    }

    suspend fun searchDownloadingTasksByTitle(keyword: String): List<DownloadTask> {
        return dao.searchDownloadingTasksByTitle(keyword)
    }

    suspend fun searchAllTasksByTitle(keyword: String): List<DownloadTask> {
        return dao.searchAllTasksByTitle(keyword)
    }

    fun getEventBus(): DownloadEventBus {
        return eventBus
    }

    suspend fun updateProgress(taskId: String, receivedSize: Long, totalSize: Long) {
        val task = tasks[taskId] ?: return
        val updatedTask = task.copy(
            downloadedSize = receivedSize,
            totalSize = if (totalSize > 0) totalSize else task.totalSize
        )
        dao.update(updatedTask)
        tasks[taskId] = updatedTask
        eventBus.emitProgressUpdate(taskId, receivedSize, totalSize)
    }

    suspend fun updateTaskStatus(taskId: String, status: DownloadStatus, error: Throwable? = null) {
        val task = tasks[taskId] ?: return
        // A call with no error sets error to null, clearing any earlier message.
        val updatedTask = task.copy(status = status, error = error?.message)
        dao.update(updatedTask)
        tasks[taskId] = updatedTask
        // The Throwable itself goes only to event listeners. The database keeps just its message.
        eventBus.emitStatusChange(taskId, status, error)
    }

    fun getCompletedLocalPathFromMemory(url: String): String? {
        // Looks only at the map, so it returns null until tasksLoaded finishes. A COMPLETED task
        // with an empty savedPath does not count, and if several tasks share the URL, the first
        // one found wins.
        return tasks.values.find { it.url == url && it.status == DownloadStatus.COMPLETED && it.savedPath.isNotEmpty() }?.savedPath
    }
}
