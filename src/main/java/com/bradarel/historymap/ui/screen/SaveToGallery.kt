/*
 * Copies downloaded image files into the gallery, one or several at a time, and reports the
 * outcome with a toast. Both entry points check storage permission first; without it they only put
 * the tasks in pendingGallerySave and return. With permission, each file is decoded on the IO
 * dispatcher and re-encoded in the format ImageSaver picks for the device.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.bradarel.historymap.common.ImageSaver
import com.bradarel.historymap.common.PermissionHelper
import com.bradarel.historymap.download.DownloadTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 等待存储权限的保存请求；MapDownloadScreen 为它显示 RequestStoragePermission */
internal val pendingGallerySave = mutableStateOf<List<DownloadTask>>(emptyList())

/** 把一个已下载的图片存入相册（无存储权限时先申请） */
internal fun saveToGallery(coroutineScope: CoroutineScope, context: Context, task: DownloadTask) {
    if (!PermissionHelper.hasStoragePermission(context)) {
        pendingGallerySave.value = listOf(task)
        return
    }
    coroutineScope.launch(Dispatchers.Main) {
        val file = File(task.savedPath)
        // Decoding runs on IO; the gallery write and the toast then run back on Main.
        val bitmap = withContext(Dispatchers.IO, LoadBitmapTask(file))
        if (bitmap == null) {
            ImageSaver.showSaveResultToast(context, false, "无法读取图片")
            return@launch
        }
        val format = ImageSaver.getOptimalImageFormat(context)
        // The base name is kept and the extension swapped, e.g. a.png saved as JPEG becomes a.jpg.
        val result = ImageSaver.saveBitmapToGallery(context, bitmap, "${file.nameWithoutExtension}.${format.extension}", format.mimeType)
        ImageSaver.showSaveResultToast(context, result.success, result.errorMessage)
    }
}

/** 把选中的多个图片存入相册，结束时提示一次 */
internal fun saveSelectedToGallery(coroutineScope: CoroutineScope, context: Context, tasks: List<DownloadTask>) {
    if (!PermissionHelper.hasStoragePermission(context)) {
        pendingGallerySave.value = tasks
        return
    }
    coroutineScope.launch(Dispatchers.Main) {
        // Decode and save failures are counted together, and the loop continues past a failure.
        var failed = 0
        val format = ImageSaver.getOptimalImageFormat(context)
        tasks.forEach { task ->
            val file = File(task.savedPath)
            val bitmap = withContext(Dispatchers.IO, LoadBitmapTask(file))
            val saved = bitmap != null &&
                ImageSaver.saveBitmapToGallery(context, bitmap, "${file.nameWithoutExtension}.${format.extension}", format.mimeType).success
            if (!saved) failed++
        }
        // One toast per batch: success only when failed is 0, otherwise the message gives the
        // count, e.g. 2 failures out of 5 report 2.
        ImageSaver.showSaveResultToast(context, failed == 0, if (failed > 0) "$failed 个文件未保存" else null)
    }
}
