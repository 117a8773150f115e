/*
 * Shows the download manager screen: a top bar, a search field, a storage usage card and a
 * two-page pager of completed and in-progress tasks. Task lists arrive as flows from the manager
 * instance and are collected as state. While a query is set, a keyed effect replaces them with the
 * manager's title-search results. A selection mode shared by the top bar and the list items drives
 * batch actions, whose set depends on the current page. The list items also feed a full-screen
 * preview drawn over the screen.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import com.bradarel.historymap.common.RequestStoragePermission
import com.bradarel.historymap.download.DownloadManager
import com.bradarel.historymap.download.DownloadTask
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Divides by 1024 until the value is under 1024 or the largest unit is reached, then prints one
 * decimal. For example, 1536 gives 1.5KB and 1023 gives 1023.0B.
 */
private fun formatBytes(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // The unit cap keeps the index in range, so anything past the TB range still prints in TB. For
    // example, 2048 TB shows as 2048.0TB.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Locale.ROOT keeps a dot as the decimal separator whatever the device language.
    return String.format(Locale.ROOT, "%.1f%s", value, units[unit])
}

/**
 * 地图下载管理：已完成 (第 0 页) 与下载中 (第 1 页)，搜索、存储占用、选择模式与全屏预览
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun MapDownloadScreen(onBack: () -> Unit) {
    val singletons = `ComposableSingletons$MapDownloadScreenKt`
    val context = LocalContext.current
    // remember keeps one manager reference across recompositions of this screen.
    val manager = remember { DownloadManager.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    // Both lists start empty until their flows emit, so the empty-page message can show before the
    // first emission.
    val completedTasks = remember { manager.getCompletedTasksFlow() }.collectAsState(emptyList())
    val downloadingTasks = remember { manager.getDownloadingTasksFlow() }.collectAsState(emptyList())
    val searchQuery = remember { mutableStateOf("") }
    // The filtered lists are written only while a query is set. After the query is cleared they
    // keep stale values, but pageTasks no longer reads them.
    val filteredCompletedTasks = remember { mutableStateOf(emptyList<DownloadTask>()) }
    val filteredDownloadingTasks = remember { mutableStateOf(emptyList<DownloadTask>()) }
    // Selection is held as task ids rather than task objects, so it keeps matching items across
    // list updates that emit new task instances.
    val selectedTaskIds = remember { mutableStateOf(emptySet<String>()) }
    val isSelectionMode = remember { mutableStateOf(false) }
    val previewImageRequest = remember { mutableStateOf<ImageRequest?>(null) }
    val thumbnailBounds = remember { mutableStateOf<Rect?>(null) }
    val showFullScreenImage = remember { mutableStateOf(false) }
    val storageText = remember { mutableStateOf("") }
    val pagerState = rememberPagerState { 2 }

    // The effect is keyed on the query and both raw lists, so typing or any download update reruns
    // the search. A key change cancels the run in progress. Each run also refreshes the storage
    // text, even with an empty query.
    LaunchedEffect(searchQuery.value, completedTasks.value, downloadingTasks.value) {
        if (searchQuery.value.isNotEmpty()) {
            filteredCompletedTasks.value = manager.searchCompletedTasksByTitle(searchQuery.value)
            filteredDownloadingTasks.value = manager.searchDownloadingTasksByTitle(searchQuery.value)
        }
        // When the external files directory is unavailable the total reads as 0 and shows as 0.0B.
        val total = context.getExternalFilesDir(null)?.totalSpace ?: 0L
        storageText.value = "已使用 ${formatBytes(manager.getAllTasksTotalSizeBytes())}/总共 ${formatBytes(total)}"
    }
    // Page 0 maps to completed tasks and any other page to downloading tasks. An empty query uses
    // the raw lists, and a non-empty one uses the filtered results.
    fun pageTasks(page: Int): List<DownloadTask> = when {
        searchQuery.value.isEmpty() -> if (page == 0) completedTasks.value else downloadingTasks.value
        else -> if (page == 0) filteredCompletedTasks.value else filteredDownloadingTasks.value
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                // weight(1f) gives the title the free width, which pushes the action icons to the
                // end of the row.
                Text("下载管理", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                if (isSelectionMode.value) {
                    // This is a lambda, so it reads the page and the selection when a button is
                    // pressed rather than at composition, and it keeps only tasks shown on that
                    // page.
                    val selected = { pageTasks(pagerState.currentPage).filter { it.id in selectedTaskIds.value } }
                    // Select all replaces the selection with every id on the current page, not a
                    // union. With a query set, that means only the matching tasks.
                    IconButton(onClick = {
                        selectedTaskIds.value = pageTasks(pagerState.currentPage).map { it.id }.toSet()
                    }, content = singletons.selectAllIcon)
                    // Completed tasks offer share, save to gallery and delete. Downloading tasks
                    // offer start, pause and remove.
                    if (pagerState.currentPage == 0) {
                        IconButton(onClick = {
                            coroutineScope.launch {
                                // shareSelectedTasks receives the state holders themselves, so it
                                // reads the query, the lists and the selection when the coroutine
                                // runs.
                                shareSelectedTasks(searchQuery, completedTasks, filteredCompletedTasks, selectedTaskIds, coroutineScope, context, isSelectionMode)
                            }
                        }, content = singletons.shareSelectedIcon)
                        // selected() is evaluated as an argument before clearSelection runs, so
                        // the save still gets the tasks chosen before the selection is cleared.
                        IconButton(onClick = {
                            saveSelectedToGallery(coroutineScope, context, selected())
                            clearSelection(selectedTaskIds, isSelectionMode)
                        }, content = singletons.saveSelectedIcon)
                        // Delete and the download actions get the selection state and the mode
                        // flag rather than a list, and each runs in the screen's coroutine scope.
                        IconButton(onClick = {
                            coroutineScope.launch { deleteSelectedDownloads(manager, selectedTaskIds, isSelectionMode) }
                        }, content = singletons.deleteSelectedIcon)
                    } else {
                        IconButton(onClick = {
                            coroutineScope.launch { startSelectedDownloads(manager, selectedTaskIds, isSelectionMode) }
                        }, content = singletons.startSelectedIcon)
                        IconButton(onClick = {
                            coroutineScope.launch { pauseSelectedDownloads(manager, selectedTaskIds, isSelectionMode) }
                        }, content = singletons.pauseSelectedIcon)
                        IconButton(onClick = {
                            coroutineScope.launch { removeSelectedDownloads(manager, selectedTaskIds, isSelectionMode) }
                        }, content = singletons.removeSelectedIcon)
                    }
                }
                // Leaving selection mode goes through clearSelection with both states rather than
                // only resetting the flag.
                IconButton(onClick = {
                    if (isSelectionMode.value) clearSelection(selectedTaskIds, isSelectionMode) else isSelectionMode.value = true
                }, content = singletons.selectionModeIcon)
            }
            // The clear icon appears only for a non-empty query. Clearing it makes pageTasks
            // return the raw lists again.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                placeholder = singletons.searchPlaceholder,
                leadingIcon = singletons.searchIcon,
                trailingIcon = if (searchQuery.value.isEmpty()) null else {
                    { IconButton(onClick = { searchQuery.value = "" }, content = singletons.clearIcon) }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
            Box(modifier = Modifier.padding(16.dp, 8.dp)) {
                // storageText stays empty until the first effect run finishes, and the
                // storageUsageCard from singletons fills that gap.
                if (storageText.value.isEmpty()) {
                    singletons.storageUsageCard()
                } else {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainer),
                        elevation = CardDefaults.cardElevation(4.dp)
                    ) {
                        Text(storageText.value, modifier = Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            TabRow(selectedTabIndex = pagerState.currentPage) {
                // Tapping a tab clears the selection before scrolling, so ids chosen on one page
                // are not carried into the other page's actions.
                listOf("已完成", "下载中").forEachIndexed { index, label ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = {
                            clearSelection(selectedTaskIds, isSelectionMode)
                            coroutineScope.launch { pagerState.animateScrollToPage(index) }
                        },
                        text = { Text(label) }
                    )
                }
            }
            // Each page reads pageTasks(page), not currentPage, so both pages show their own list
            // while a swipe is in progress.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                val items = pageTasks(page)
                // With a query set, the same empty message also stands for no matches.
                if (items.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (page == 0) "暂无已完成的任务" else "暂无下载中的任务")
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Task ids are the item keys, so they must be unique within a page's list.
                        // The item content from MapDownloadItemContent is cast to the lambda type
                        // items expects, which the function-level UNCHECKED_CAST suppression
                        // covers.
                        items(
                            items.size,
                            key = { items[it].id },
                            itemContent = MapDownloadItemContent(
                                items, page, context, coroutineScope, manager, selectedTaskIds, isSelectionMode,
                                previewImageRequest, thumbnailBounds, showFullScreenImage
                            ) as @Composable LazyItemScope.(Int) -> Unit
                        )
                    }
                }
            }
        }
    }

    // The request is read once into a local, so the null check and the viewer call see the same
    // value.
    val request = previewImageRequest.value
    // The viewer is composed after the Surface, so it covers the whole screen. It needs both the
    // flag and a request. Dismissing clears only the flag, so the last request and bounds stay in
    // place.
    if (showFullScreenImage.value && request != null) {
        FullScreenImageViewer(model = request, onDismiss = { showFullScreenImage.value = false }, rect = thumbnailBounds.value)
    }
    // While pendingGallerySave holds tasks, the storage permission request is composed. Either
    // outcome empties it first, and a grant then saves the list captured here.
    val pending = pendingGallerySave.value
    if (pending.isNotEmpty()) {
        RequestStoragePermission(
            onPermissionGranted = {
                pendingGallerySave.value = emptyList()
                saveSelectedToGallery(coroutineScope, context, pending)
            },
            onPermissionDenied = { pendingGallerySave.value = emptyList() }
        )
    }
}
