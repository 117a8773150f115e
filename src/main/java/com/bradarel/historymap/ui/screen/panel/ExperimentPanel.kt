/*
 * Shows a grid of six experiment entries, each a card with an icon and a label. Tapping one of the
 * two live entries stores its label in openPage, which opens a full-screen AnimatedDialog hosting
 * that entry's screen. The other four entries only show a short toast. Dismissing the dialog or
 * pressing back in the hosted screen sets openPage to null, which removes the dialog.
 */
package com.bradarel.historymap.ui.screen.panel

import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.ui.screen.AnimatedDialog
import com.bradarel.historymap.ui.screen.MapImageSearchScreen
import com.bradarel.historymap.ui.screen.TodayInHistoryScreen

/**
 * 实验：六个入口；全网找图与史书今日打开各自的页面，其余尚未开放
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ExperimentContent(webView: WebView?) {
    val singletons = `ComposableSingletons$ExperimentContentKt`
    val context = LocalContext.current
    var openPage by remember { mutableStateOf<String?>(null) }
    val entries: List<Pair<String, @Composable () -> Unit>> = listOf(
        "全网找图" to singletons.mapSearchIcon,
        "史书今日" to singletons.todayInHistoryIcon,
        "一周考古" to singletons.weeklyArchaeologyIcon,
        "程序历史" to singletons.programHistoryIcon,
        "历史荐影" to singletons.historyFilmIcon,
        "学史好书" to singletons.historyBooksIcon
    )
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(3) splits the six entries into two rows of three. Each Card gets weight 1f, so
        // the cards in a row share its width equally; a final row with fewer entries would stretch
        // them wider.
        entries.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, icon) ->
                    Card(modifier = Modifier.weight(1f).clickable {
                        // Entries are told apart only by their label text. Renaming a label here
                        // must be matched in this check and in the dispatch below.
                        if (label == "全网找图" || label == "史书今日") {
                            openPage = label
                        } else {
                            Toast.makeText(context, "「$label」暂未开放", Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        Column(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            icon()
                            Text(label, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
    openPage?.let { page ->
        AnimatedDialog(visible = true, onDismissRequest = { openPage = null }, fullscreen = true) {
            // Only the two live labels can reach openPage, so any value other than the map search
            // label opens the history-today screen.
            if (page == "全网找图") MapImageSearchScreen(onBack = { openPage = null })
            else TodayInHistoryScreen(onBack = { openPage = null })
        }
    }
}
