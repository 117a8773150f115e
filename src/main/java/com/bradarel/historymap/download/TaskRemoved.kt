/*
 * Names a removed task only by its id, so no other task fields travel with it.
 */
package com.bradarel.historymap.download

data class TaskRemoved(
    val taskId: String
)
