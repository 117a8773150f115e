/*
 * Searches map images by keyword and shows the results as a two-column staggered or square grid,
 * with hot terms and saved history shown while no query is active. MapImageSearchScreen keeps all
 * search state in remembered Compose state: search() resets paging and fetches the first page
 * through loadMore, and a LaunchedEffect watching scroll position asks the loadMoreOn…End helpers
 * for further pages. Those helpers receive the state holders themselves, not their values, so they
 * can read and update the paging state. Each result card's download button launches a
 * main-dispatcher coroutine that hands the result to DownloadManager.
 */
package com.bradarel.historymap.ui.screen

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.bradarel.historymap.R
import com.bradarel.historymap.common.SearchHistoryManager
import com.bradarel.historymap.common.SearchHotsManager
import com.bradarel.historymap.download.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 全网找图：搜索地图图片，热门词与搜索历史，瀑布流或网格分页加载，加入下载队列
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MapImageSearchScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one DownloadManager reference across recompositions instead of calling
    // getInstance on every frame.
    val downloadManager = remember { DownloadManager.getInstance(context) }
    var inputText by remember { mutableStateOf("") }
    // Kept apart from inputText: typing changes only inputText, while this value changes only when
    // search() runs or the field is emptied, and it decides which body is shown. It is held as a
    // MutableState object so it can be passed to the loaders.
    val currentSearchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateListOf<MapSearchResult>() }
    // hasMore, isLoadingMore and nextFrom are MutableState objects rather than delegated vars
    // because the paging helpers take the holders as parameters.
    val hasMore = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val nextFrom = remember { mutableStateOf(0) }
    var hots by remember { mutableStateOf<List<String>>(emptyList()) }
    // History is read synchronously once, on first composition, and afterwards only re-read after
    // this screen adds or removes an entry.
    var history by remember { mutableStateOf(SearchHistoryManager.getSearchHistory(context)) }
    var plainGrid by remember { mutableStateOf(false) }
    var showDownloads by remember { mutableStateOf(false) }
    val staggeredGridState = rememberLazyStaggeredGridState()
    val gridState = rememberLazyGridState()

    LaunchedEffect(Unit) {
        // The callback's list is posted to the main looper so the Compose state is always written
        // on the main thread, whatever thread the callback runs on.
        SearchHotsManager.getSearchHots(context) { list -> Handler(Looper.getMainLooper()).post { hots = list } }
    }
    // 新的搜索从 0 开始
    fun search(query: String) {
        // A blank or whitespace-only query returns before touching history or results, so the
        // current results stay on screen.
        val q = query.trim()
        if (q.isEmpty()) return
        inputText = q
        SearchHistoryManager.addSearchHistory(context, q)
        // Re-reads the stored list rather than editing the local copy, so the view matches
        // whatever the manager saved.
        history = SearchHistoryManager.getSearchHistory(context)
        // Results, offset and hasMore are reset before the query is set and loadMore runs, so the
        // first request starts at offset 0. For example, after paging to nextFrom = 40, a new
        // search begins again at 0.
        searchResults.clear()
        nextFrom.value = 0
        hasMore.value = true
        currentSearchQuery.value = q
        loadMore(context, hasMore, isLoadingMore, currentSearchQuery, nextFrom, searchResults)
    }
    // 滚动到底部时加载下一页
    LaunchedEffect(plainGrid, currentSearchQuery.value, searchResults.size, staggeredGridState.canScrollForward, gridState.canScrollForward, isLoadingMore.value) {
        // The first page comes from search(), so this effect only continues paging once a query
        // has at least one result.
        if (currentSearchQuery.value.isEmpty() || searchResults.isEmpty()) return@LaunchedEffect
        // Only the grid that is actually shown has its state checked.
        if (plainGrid) {
            loadMoreOnGridEnd(gridState, hasMore, isLoadingMore, context, currentSearchQuery, nextFrom, searchResults)
        } else {
            loadMoreOnStaggeredGridEnd(staggeredGridState, hasMore, isLoadingMore, context, currentSearchQuery, nextFrom, searchResults)
        }
    }

    // Returning early shows the downloads screen in place of this one. Because the remembered
    // state above stays in the composition, going back restores the query and results.
    if (showDownloads) {
        MapDownloadScreen(onBack = { showDownloads = false })
        return
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it; if (it.isEmpty()) currentSearchQuery.value = "" },
                    placeholder = { Text("搜索地图图片") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search(inputText) }),
                    trailingIcon = {
                        IconButton(onClick = { search(inputText) }) { Icon(Icons.Default.Search, contentDescription = "搜索") }
                    },
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { plainGrid = !plainGrid }) {
                    Icon(Icons.Default.GridView, contentDescription = if (plainGrid) "瀑布流" else "网格")
                }
                IconButton(onClick = { showDownloads = true }) {
                    Icon(painterResource(R.drawable.download_for_offline), contentDescription = "下载管理", modifier = Modifier.size(24.dp))
                }
            }
            // Branch order matters: with no query, suggestions are shown. With a query but no
            // results, "not found" appears only when not loading, so the first fetch shows an
            // empty grid instead of a false "not found".
            if (currentSearchQuery.value.isEmpty()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("热门搜索", style = MaterialTheme.typography.titleSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        hots.forEach { word -> AssistChip(onClick = { search(word) }, label = { Text(word) }) }
                    }
                    if (history.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("搜索历史", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            // Clears both the stored history and the local list, which hides this
                            // section.
                            TextButton(onClick = {
                                SearchHistoryManager.clearSearchHistory(context)
                                history = emptyList()
                            }) { Text("清空") }
                        }
                        history.forEach { word ->
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { search(word) }) {
                                Text(word, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
                                // Removes one entry and then re-reads storage instead of filtering
                                // locally.
                                IconButton(onClick = {
                                    SearchHistoryManager.removeSearchHistory(context, word)
                                    history = SearchHistoryManager.getSearchHistory(context)
                                }) { Icon(Icons.Default.Close, contentDescription = "删除 $word") }
                            }
                        }
                    }
                }
            } else if (searchResults.isEmpty() && !isLoadingMore.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("没有找到相关地图") }
            } else if (plainGrid) {
                // Plain mode forces every cell to be square (aspect ratio 1) whatever the image
                // size.
                LazyVerticalGrid(columns = GridCells.Fixed(2), state = gridState, modifier = Modifier.fillMaxSize()) {
                    items(searchResults.size) { index ->
                        val result = searchResults[index]
                        MapResultCard(result, Modifier.aspectRatio(1f)) {
                            // The plain grid queues through addMapToDownloadQueueFromGrid, while
                            // the staggered grid uses addMapToDownloadQueue.
                            coroutineScope.launch(Dispatchers.Main) { addMapToDownloadQueueFromGrid(downloadManager, result, context) }
                        }
                    }
                }
            } else {
                LazyVerticalStaggeredGrid(columns = StaggeredGridCells.Fixed(2), state = staggeredGridState, modifier = Modifier.fillMaxSize()) {
                    items(searchResults.size) { index ->
                        val result = searchResults[index]
                        // For width 800 and height 400 the ratio is 2.0, so the image is twice as
                        // wide as it is tall. A zero or negative dimension falls back to 1, which
                        // avoids dividing by zero.
                        val ratio = if (result.width > 0 && result.height > 0) result.width.toFloat() / result.height else 1f
                        MapResultCard(result, Modifier.aspectRatio(ratio)) {
                            coroutineScope.launch(Dispatchers.Main) { addMapToDownloadQueue(downloadManager, result, context) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MapResultCard(result: MapSearchResult, imageModifier: Modifier, onDownload: () -> Unit) {
    Card(modifier = Modifier.padding(4.dp)) {
        AsyncImage(
            model = result.thumbUrl.ifEmpty { result.imageUrl },
            contentDescription = result.name,
            modifier = imageModifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Long names are cut to one line with an ellipsis so card heights depend only on
                // the image.
                Text(result.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(result.site, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onDownload) {
                Icon(painterResource(R.drawable.download_for_offline), contentDescription = "下载 ${result.name}", modifier = Modifier.size(24.dp))
            }
        }
    }
}
