/*
 * Carries download events to observers through four independent shared flows: progress, status
 * changes, added tasks and removed tasks. Each emit suspends until every current collector has
 * taken the event; with no collectors it returns at once and the event is lost, and a collector
 * that subscribes later never sees earlier events. statusChanged is the same flow as
 * statusChanges.
 */
package com.bradarel.historymap.download

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class DownloadEventBus {
    private val _progressUpdates = MutableSharedFlow<ProgressUpdate>()
    val progressUpdates: SharedFlow<ProgressUpdate> = _progressUpdates.asSharedFlow()

    private val _statusChanges = MutableSharedFlow<StatusChange>()
    val statusChanges: SharedFlow<StatusChange> = _statusChanges.asSharedFlow()

    // 提供更语义化的别名
    val statusChanged: SharedFlow<StatusChange>
        get() = statusChanges

    private val _taskAdded = MutableSharedFlow<TaskAdded>()
    val taskAdded: SharedFlow<TaskAdded> = _taskAdded.asSharedFlow()

    private val _taskRemoved = MutableSharedFlow<TaskRemoved>()
    val taskRemoved: SharedFlow<TaskRemoved> = _taskRemoved.asSharedFlow()

    suspend fun emitProgressUpdate(taskId: String, receivedSize: Long, totalSize: Long) {
        _progressUpdates.emit(ProgressUpdate(taskId, receivedSize, totalSize))
    }

    suspend fun emitStatusChange(taskId: String, status: DownloadStatus, error: Throwable? = null) {
        _statusChanges.emit(StatusChange(taskId, status, error))
    }

    suspend fun emitTaskAdded(taskId: String, task: DownloadTask) {
        _taskAdded.emit(TaskAdded(taskId, task))
    }

    suspend fun emitTaskRemoved(taskId: String) {
        _taskRemoved.emit(TaskRemoved(taskId))
    }
}
