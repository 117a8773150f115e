package com.bradarel.historymap.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.download.DownloadTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 已下载文件的 content:// 地址（FileProvider，路径见 R.xml.file_paths）；文件不存在时为 null */
private fun sharedUri(context: Context, task: DownloadTask): Uri? {
    val file = File(task.savedPath)
    // Returns null instead of asking getUriForFile for a file that does not exist, so callers can
    // skip the file or show a toast.
    if (task.savedPath.isEmpty() || !file.exists()) return null
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** 分享一个已下载的文件 */
internal fun shareFile(coroutineScope: CoroutineScope, context: Context, task: DownloadTask) {
    coroutineScope.launch {
        val uri = sharedUri(context, task)
            ?: return@launch Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show()
        val intent = Intent(Intent.ACTION_SEND)
            .setType(Utils.getMimeType(task.savedPath))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK on the chooser lets it start even when the context is not an
        // Activity.
        context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** 一次分享多个已下载的文件 */
internal fun shareFiles(coroutineScope: CoroutineScope, context: Context, tasks: List<DownloadTask>) {
    coroutineScope.launch {
        // Missing files drop out silently; the toast appears only when none remain. An ArrayList
        // is needed because putParcelableArrayListExtra takes one.
        val uris = ArrayList(tasks.mapNotNull { sharedUri(context, it) })
        if (uris.isEmpty()) return@launch Toast.makeText(context, "没有可分享的文件", Toast.LENGTH_SHORT).show()
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
