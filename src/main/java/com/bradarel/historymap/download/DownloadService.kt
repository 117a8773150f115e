/*
 * Runs HTTP downloads for tasks held by DownloadManager, driven by its event bus. A task that is
 * added or switched to DOWNLOADING starts a run, and PAUSED, CANCELED, FAILED or COMPLETED stops
 * it. startDownload registers the id under the mutex with a fresh stop flag, then launches
 * performDownload. That method fetches with OkHttp, streams the body into the app's external
 * "downloads" folder, and writes the size, completion or failure back to the manager's dao, task
 * cache and event bus. Stopping sets the flag, cancels the stored Call and clears the id, and
 * isDownloading mirrors whether any id is active.
 */
package com.bradarel.historymap.download

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 下载服务实现类
 * 负责实际的下载逻辑和并发控制
 */
class DownloadService(
    private val context: Context,
    private val downloadManager: DownloadManager
) {
    
    // OkHttp客户端用于实际下载
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    
    // 当前正在下载的任务
    private val activeDownloads = mutableSetOf<String>()
    /**
     * Holds each run's Call so that stopDownload, running in another coroutine, can cancel a
     * blocking execute or body read.
     */
    private val activeCalls = ConcurrentHashMap<String, Call>()
    /**
     * Holds one flag per run, and startDownload puts a new instance here each time.
     * performDownload compares by identity in finally to know whether the entry still belongs to
     * its own run.
     */
    private val shouldStop = ConcurrentHashMap<String, AtomicBoolean>()
    
    // 同步锁
    private val mutex = Mutex()
    
    // 下载状态
    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()
    
    // 协程作用域
    private val scope = downloadManager.scope
    
    /**
     * The three collectors run concurrently, so an event can race the startup load; the contains
     * check in startDownload keeps one id from being launched twice.
     */
    init {
        // 订阅事件总线
        scope.launch {
            downloadManager.eventBus.taskAdded.collect { (taskId, _) ->
                handleTaskAdded(taskId)
            }
        }
        
        scope.launch {
            downloadManager.eventBus.statusChanged.collect { (taskId, status) ->
                handleStatusChanged(taskId, status)
            }
        }
        
        // 加载并开始已存在的下载任务
        scope.launch {
            loadAndStartExistingTasks()
        }
    }
    
    /**
     * 处理任务添加事件
     */
    private suspend fun handleTaskAdded(taskId: String) {
        // 如果任务是下载中状态，开始下载
        val task = downloadManager.getDownloadTask(taskId) ?: return
        if (task.status == DownloadStatus.DOWNLOADING) {
            startDownload(taskId)
        }
    }
    
    /**
     * 处理状态变化事件
     */
    private suspend fun handleStatusChanged(taskId: String, status: DownloadStatus) {
        when (status) {
            DownloadStatus.DOWNLOADING -> startDownload(taskId)
            // The run's own COMPLETED or FAILED emit also comes back here, so stopDownload may run
            // twice for one id; each of its steps accepts a missing entry.
            DownloadStatus.PAUSED, DownloadStatus.CANCELED, DownloadStatus.FAILED, DownloadStatus.COMPLETED -> {
                stopDownload(taskId)
            }
            else -> { /* 其他状态暂不处理 */ }
        }
    }
    
    /**
     * 加载并开始已存在的下载任务
     */
    private suspend fun loadAndStartExistingTasks() {
        // Waits for the manager's load from the database, so the tasks are there to be read
        downloadManager.tasksLoaded.join()
        downloadManager.getAllDownloadTasks()
            .filter { it.status == DownloadStatus.DOWNLOADING }
            .forEach { startDownload(it.id) }
    }
    
    /**
     * 开始下载任务
     */
    suspend fun startDownload(taskId: String) {
        // The check and the add share one lock, so an event and the startup load cannot both
        // launch the same id; a duplicate returns without launching.
        mutex.withLock {
            if (activeDownloads.contains(taskId)) return
            
            activeDownloads.add(taskId)
            shouldStop[taskId] = AtomicBoolean(false)
            updateDownloadingState()
        }
        
        // Launched separately so callers, including the event collectors, do not wait for the
        // transfer.
        scope.launch {
            performDownload(taskId)
        }
    }
    
    /**
     * 停止下载任务
     */
    private suspend fun stopDownload(taskId: String) {
        // Set before taking the lock so a running read loop sees the stop as early as possible.
        shouldStop[taskId]?.set(true)
        mutex.withLock {
            activeDownloads.remove(taskId)
            updateDownloadingState()
        }
        
        // Cancelling makes a blocked execute or read throw into performDownload's catch; the flag
        // is already true, so that run is not marked FAILED.
        activeCalls.remove(taskId)?.cancel()
        shouldStop.remove(taskId)
    }
    
    /**
     * 更新下载状态
     */
    private fun updateDownloadingState() {
        // Called only while holding the mutex, since activeDownloads is a plain set.
        _isDownloading.value = activeDownloads.isNotEmpty()
    }
    
    /**
     * 执行下载
     */
    private suspend fun performDownload(taskId: String) {
        // A missing flag means the run was stopped before it began; this return is outside try, so
        // finally does not run.
        val stopFlag = shouldStop[taskId] ?: return
        
        mutex.withLock {
            if (!activeDownloads.contains(taskId)) return
        }
        
        var task = downloadManager.getDownloadTask(taskId) ?: return
        
        try {
            // 创建下载目录
            val downloadDir = File(context.getExternalFilesDir(null), "downloads")
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            
            // 生成文件名（优先使用任务标记的文件类型，否则默认为 jpg）
            val ext = task.tag.takeIf { it.isNotEmpty() } ?: "jpg"
            // For example, id "a1" with an empty tag gives "a1.jpg" and tag "png" gives "a1.png";
            // the same task always writes the same file.
            val fileName = "${task.id}.$ext"
            val file = File(downloadDir, fileName)
            
            // 创建下载请求
            val request = Request.Builder()
                .url(task.url)
                .build()
            
            val call = client.newCall(request)
            // Stored before execute so a stop that arrives while connecting can cancel the call.
            activeCalls[taskId] = call
            
            // 检查是否需要停止
            if (stopFlag.get()) {
                // Returns inside try still reach finally, which clears the active entry.
                return
            }

            // 执行下载
            val response = withContext(Dispatchers.IO) {
                call.execute()
            }
            
            if (stopFlag.get()) {
                response.close()
                return
            }
            
            if (!response.isSuccessful) {
                // A status such as 404 becomes a FAILED task with the message "HTTP 404".
                throw Exception("HTTP ${response.code}")
            }
            
            val body = response.body
            // contentLength gives -1 when the length is unknown; only a null body gives 0 here.
            val totalBytes = body?.contentLength() ?: 0L
            
            // 更新文件大小
            if (task.totalSize == 0L && totalBytes > 0) {
                // Only a task whose totalSize is still 0 takes the server's length; a known size
                // is never overwritten.
                task = task.copy(totalSize = totalBytes)
                downloadManager.dao.update(task)
                
                // 更新缓存
                downloadManager.tasks[taskId] = task
            }
            
            // 下载文件
            val inputStream = response.body?.byteStream() ?: throw Exception("No response body")
            downloadFile(taskId, inputStream, file, totalBytes, stopFlag)
            
            // A stop during the transfer leaves the partial file and writes no completion.
            if (!stopFlag.get()) {
                // 下载完成
                val completedTask = task.copy(
                    status = DownloadStatus.COMPLETED,
                    downloadedSize = file.length(),
                    savedPath = file.absolutePath
                )
                // downloadedSize is taken from the file on disk, not from the loop's byte count.
                downloadManager.dao.update(completedTask)
                downloadManager.tasks[taskId] = completedTask
                downloadManager.eventBus.emitStatusChange(taskId, DownloadStatus.COMPLETED)
            }
            
        } catch (e: Exception) {
            // 只在任务仍处于下载中时才更新为失败
            val currentTask = downloadManager.getDownloadTask(taskId)
            // A pause or cancel also ends here through the cancelled call, so only a run that was
            // not stopped, of a task still DOWNLOADING, is marked FAILED (after a quick resume the
            // task is DOWNLOADING again, for a new run).
            if (currentTask != null && currentTask.status == DownloadStatus.DOWNLOADING && !stopFlag.get()) {
                // Built from the task as it is now, not from the copy this run holds.
                val errorTask = currentTask.copy(
                    status = DownloadStatus.FAILED,
                    error = e.message
                )
                downloadManager.dao.update(errorTask)
                downloadManager.tasks[taskId] = errorTask
                downloadManager.eventBus.emitStatusChange(taskId, DownloadStatus.FAILED, e)
            }
        } finally {
            // Always runs, even after the early returns inside try. It clears the task from the
            // active set so a later DOWNLOADING status can start it again. After a pause and a
            // quick resume the task's flag belongs to the new run, which this run leaves alone.
            if (shouldStop[taskId] === stopFlag) stopDownload(taskId)
        }
    }
    
    /**
     * 下载文件内容
     */
    private suspend fun downloadFile(
        taskId: String,
        inputStream: java.io.InputStream,
        outputFile: File,
        totalSize: Long,
        stopFlag: AtomicBoolean
    ) {
        withContext(Dispatchers.IO) {
            // FileOutputStream truncates the file, so every run, resumes included, writes from
            // byte zero; use closes it even when a read throws.
            FileOutputStream(outputFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead = 0
                var bytesDownloaded = 0L
                var lastUpdateTime = System.currentTimeMillis()
                
                // The flag is checked before each read, so a stop takes effect within one
                // 8192-byte buffer.
                while (!stopFlag.get() && inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesDownloaded += bytesRead
            
                    // 每200ms更新一次进度，避免过于频繁
                    val currentTime = System.currentTimeMillis()
                    // Reports when more than 200 ms have passed, and also when the count hits a
                    // known total exactly. For example, 1,000,000 of 1,000,000 bytes reports at
                    // once. With a length of -1 only the timer triggers.
                    if (currentTime - lastUpdateTime > 200 || bytesDownloaded == totalSize) {
                        downloadManager.updateProgress(taskId, bytesDownloaded, totalSize)
                        lastUpdateTime = currentTime
                    }
                    // This suspension point lets coroutine cancellation be seen. It also limits
                    // the rate to at most 8192 bytes per 10 ms, about 819 KB per second.
                    delay(10)
                }
            }
        }
    }
}
