/*
 * Draws one download task row with its thumbnail and title. First-page rows then show only the
 * total size; other rows show a progress bar and a status line. The row also has a checkbox in
 * selection mode, or an overflow menu otherwise. DownloadTaskItem packs its parameters into
 * DownloadTaskRowArgs and invokes downloadTaskRow with the caller's composer, which composes
 * DownloadTaskRow. Every action goes back to the caller through callbacks, and the row itself
 * keeps only the thumbnail bounds and whether the menu is open.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.bradarel.historymap.download.DownloadStatus
import com.bradarel.historymap.download.DownloadTask
import java.io.File

/** The arguments of one row, handed through the compiled-Compose call below as one value. */
private class DownloadTaskRowArgs(
    val task: DownloadTask,
    val isFirstPage: Boolean,
    val isSelected: Boolean,
    val isSelectionMode: Boolean,
    val onToggleSelection: () -> Unit,
    val onThumbnailClick: (Rect) -> Unit,
    val onSaveToGallery: () -> Unit,
    val onShare: () -> Unit,
    val onPause: () -> Unit,
    val onResume: () -> Unit,
    val onDelete: () -> Unit
)

/**
 * Wrapping the row in a one-argument composable lambda gives DownloadTaskItem something it can
 * invoke with an explicit composer.
 */
private val downloadTaskRow: @Composable (DownloadTaskRowArgs) -> Unit = { DownloadTaskRow(it) }

/**
 * 下载任务的一行，以 Compose 编译后的形式供 MapDownloadItemContent 调用（末尾为 composer、changed、default）
 */
@Suppress("UNUSED_PARAMETER")
fun DownloadTaskItem(
    task: DownloadTask,
    isFirstPage: Boolean,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onToggleSelection: () -> Unit,
    onThumbnailClick: (Rect) -> Unit,
    onSaveToGallery: () -> Unit,
    onShare: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int
) {
    val args = DownloadTaskRowArgs(task, isFirstPage, isSelected, isSelectionMode, onToggleSelection, onThumbnailClick,
        onSaveToGallery, onShare, onPause, onResume, onDelete)
    // A plain cast to a function type would check the lambda's arity, which a ComposableLambda doesn't report.
    (downloadTaskRow as ComposableLambda).invoke(args, composer, 0)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DownloadTaskRow(args: DownloadTaskRowArgs) {
    val singletons = `ComposableSingletons$MapDownloadScreenKt`
    val task = args.task
    val isFirstPage = args.isFirstPage
    val isSelectionMode = args.isSelectionMode
    // Holds the thumbnail's window-space bounds from its last layout, and stays Rect.Zero until
    // then. They are handed to onThumbnailClick when the thumbnail is tapped.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    var menuOpen by remember { mutableStateOf(false) }
    // A tap toggles selection only in selection mode and otherwise does nothing. A long press
    // calls onToggleSelection in either mode.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { if (isSelectionMode) args.onToggleSelection() },
                onLongClick = args.onToggleSelection
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isSelectionMode) {
            // The checkbox calls the same callback as the row and ignores the value it offers, so
            // the checked state comes only from isSelected.
            Checkbox(checked = args.isSelected, onCheckedChange = { args.onToggleSelection() })
        }
        // The image comes from the saved file once savedPath is set, then from the thumbnail URL,
        // then from the task URL. With savedPath "" and thumbnailUrl "", the task URL itself is
        // loaded.
        SubcomposeAsyncImage(
            model = if (task.savedPath.isNotEmpty()) File(task.savedPath) else task.thumbnailUrl.ifEmpty { task.url },
            contentDescription = task.title,
            loading = singletons.thumbnailLoading,
            error = singletons.thumbnailError,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .onGloballyPositioned { bounds = it.boundsInWindow() }
                .clickable { args.onThumbnailClick(bounds) }
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(task.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle adds no line, so rows without one are shorter.
            if (task.subtitle.isNotEmpty()) {
                Text(task.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (isFirstPage) {
                Text(task.formattedTotalSize, style = MaterialTheme.typography.bodySmall)
            } else {
                LinearProgressIndicator(progress = { task.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                // This when covers every DownloadStatus with no else branch, so a new status will
                // not compile until it gets a label here.
                val state = when (task.status) {
                    DownloadStatus.PENDING -> "等待中"
                    DownloadStatus.DOWNLOADING -> "下载中"
                    DownloadStatus.PAUSED -> "已暂停"
                    DownloadStatus.FAILED -> "失败: ${task.error ?: ""}"
                    DownloadStatus.CANCELED -> "已取消"
                    DownloadStatus.COMPLETED -> "已完成"
                }
                Text("${task.formattedDownloadedSize}/${task.formattedTotalSize} · $state", style = MaterialTheme.typography.bodySmall)
            }
        }
        // The menu is left out in selection mode, so there the row offers only selection.
        if (!isSelectionMode) {
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Wraps a callback so the menu closes before the action runs. For example,
                    // pick(args.onShare) sets menuOpen to false and then calls onShare.
                    val pick: (() -> Unit) -> () -> Unit = { action -> { menuOpen = false; action() } }
                    if (isFirstPage) {
                        DropdownMenuItem(text = singletons.shareMenuText, onClick = pick(args.onShare), leadingIcon = singletons.shareMenuIcon)
                        DropdownMenuItem(text = singletons.saveToGalleryMenuText, onClick = pick(args.onSaveToGallery), leadingIcon = singletons.saveToGalleryMenuIcon)
                        DropdownMenuItem(text = singletons.deleteCompletedMenuText, onClick = pick(args.onDelete), leadingIcon = singletons.deleteCompletedMenuIcon)
                    } else {
                        // Only a DOWNLOADING task offers pause. PENDING, PAUSED, FAILED, CANCELED
                        // and COMPLETED tasks all offer start instead.
                        if (task.status == DownloadStatus.DOWNLOADING) {
                            DropdownMenuItem(text = singletons.pauseMenuText, onClick = pick(args.onPause), leadingIcon = singletons.pauseMenuIcon)
                        } else {
                            DropdownMenuItem(text = singletons.resumeMenuText, onClick = pick(args.onResume), leadingIcon = singletons.resumeMenuIcon)
                        }
                        DropdownMenuItem(text = singletons.deleteDownloadingMenuText, onClick = pick(args.onDelete), leadingIcon = singletons.deleteDownloadingMenuIcon)
                    }
                }
            }
        }
    }
}
