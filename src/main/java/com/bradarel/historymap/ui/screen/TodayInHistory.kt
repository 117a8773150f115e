/*
 * Lists the day's historical records from Api and lets the user drill down from the list to a
 * record's detail and then to its source chapter; back steps out one level at a time. The parse
 * functions here map the server's JSON field by field into the data classes. The screen keeps one
 * state holder per level plus loading and error flags. Every fetch goes through request, which
 * sets isLoading, checks the ret code and applies results on the main thread. The parsed list is
 * kept in TodayEventsCache, so reopening the screen skips the first fetch.
 */
package com.bradarel.historymap.ui.screen

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.common.Api
import org.json.JSONArray
import org.json.JSONObject

/**
 * Index-based lists because JSONArray is not Iterable. A wrong element type throws JSONException,
 * which request turns into an error message.
 */
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.strings() = (0 until length()).map { getString(it) }

/** 按各数据类的字段名解析历史上的今天 */
internal fun parseTodayData(data: JSONObject): TodayData {
    // Every key is required, since getString, getInt and getJSONObject throw when it is absent, so
    // one missing field fails the whole load. Only term may be null, which is checked with isNull.
    val today = data.getJSONObject("today")
    val stats = data.getJSONObject("statistics")
    return TodayData(
        TodayInfo(
            today.getString("gregorian"), today.getString("lunar"), today.getString("dayOfWeek"),
            if (today.isNull("term")) null else today.getString("term"),
            today.getJSONArray("todos").strings(), today.getJSONArray("avoids").strings()
        ),
        data.getJSONArray("events").objects().map { g ->
            val summary = g.getJSONObject("summary")
            // Nesting mirrors the JSON: each date group holds its summary and one BookGroup per
            // book, and each BookGroup holds its records.
            EventGroup(
                g.getString("date"),
                EventSummary(summary.getInt("totalRecords"), summary.getString("description"), summary.getInt("totalBooks")),
                g.getJSONArray("books").objects().map { b ->
                    BookGroup(b.getString("bookName"), b.getJSONArray("records").objects().map { r ->
                        HistoryRecord(
                            r.getString("id"), r.getString("sentence"), r.getString("eraDay"), r.getString("chapter"),
                            r.getString("dynasty"), r.getString("emperorName"), r.getString("eraName"),
                            r.getString("eraMonth"), r.getString("eraYear"), r.getInt("isLeapMonth")
                        )
                    })
                }
            )
        },
        StatisticsInfo(stats.getInt("totalRecords"), stats.getInt("yearSpan"), stats.getInt("booksCount"))
    )
}

/**
 * Reads eraYear, eraMonth and eraDay with getInt, whereas list records read the same names with
 * getString.
 */
private fun parseEventDetail(d: JSONObject) = EventDetail(
    d.getString("id"), d.getString("bookName"), d.getString("chapter"), d.getString("sentence"),
    d.getString("dynasty"), d.getString("emperorName"), d.getString("reignTitle"), d.getString("eraName"),
    d.getInt("eraYear"), d.getInt("eraMonth"), d.getInt("eraDay"), d.getInt("isLeapMonth"),
    d.getString("ganzhiYear"), d.getString("ganzhiDay"), d.getString("zodiac"),
    d.getInt("year"), d.getInt("month"), d.getInt("day")
)

/**
 * Holds the full chapter text plus the sentence that the chapter view searches for and highlights.
 */
private fun parseChapterContent(d: JSONObject) =
    ChapterContent(d.getString("content"), d.getString("bookName"), d.getString("chapter"), d.getString("sentence"))

/** 时间轴上的一个节点：竖线、圆点与年份 */
@Composable
fun TimelineNodeCompact(year: String, isFirst: Boolean, isLast: Boolean, item: EventGroup) {
    // Read once so the top stub and the tail segment share one colour.
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    Column(modifier = Modifier.width(56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // For the first node the stub is transparent but still takes 8 dp, so every dot sits at
        // the same offset and the line does not start above the first dot.
        Box(Modifier.width(2.dp).height(8.dp).background(if (isFirst) lineColor.copy(alpha = 0f) else lineColor))
        Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        Text(year, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        // Shows the group's record count from its summary, not a count of the nested records.
        Text("${item.summary.totalRecords}条", style = MaterialTheme.typography.labelSmall)
        // The last node drops the tail segment, so the line ends at its count label.
        if (!isLast) Box(Modifier.width(2.dp).height(40.dp).background(lineColor))
    }
}

/** 一个日期的事件卡片；点某条记录时以只含该记录的分组回调 */
@Composable
fun EventCard(group: EventGroup, modifier: Modifier = Modifier, onRecordClick: (EventGroup) -> Unit) {
    Card(modifier = modifier.padding(bottom = 8.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(group.date, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(group.summary.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            group.books.forEach { book ->
                Text("《${book.bookName}》", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                book.records.forEach { record ->
                    Column(modifier = Modifier.fillMaxWidth().clickable {
                        /**
                         * The copy keeps date and summary but narrows books to the tapped record's
                         * book holding only that record. The callback's first book's first record
                         * is therefore the tapped one.
                         */
                        onRecordClick(group.copy(books = listOf(BookGroup(book.bookName, listOf(record)))))
                    }.padding(vertical = 4.dp)) {
                        Text(record.sentence, style = MaterialTheme.typography.bodyMedium)
                        Text("${record.dynasty} ${record.emperorName} ${record.eraDay} · ${record.chapter}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * 史书今日：今日列表 → 记录详情 → 原文章节，返回键逐级后退
 */
@Composable
fun TodayInHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val main = remember { Handler(Looper.getMainLooper()) }
    // Selects which of the three views is shown; the title and back handling also switch on it.
    var screenState by remember { mutableStateOf(ScreenState.LIST) }
    // Seeded from the cache only when isLoaded is set. Otherwise null makes the LaunchedEffect
    // fetch.
    var todayData by remember { mutableStateOf(if (TodayEventsCache.isLoaded) TodayEventsCache.cachedData else null) }
    // detail and chapter keep their values after going back; only screenState decides whether they
    // are shown.
    var detail by remember { mutableStateOf<EventDetail?>(null) }
    var chapter by remember { mutableStateOf<ChapterContent?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry increments this to restart the LaunchedEffect keyed on it.
    var reload by remember { mutableIntStateOf(0) }

    // 调用接口，失败时显示错误；结果在主线程应用
    fun request(call: ((JSONObject) -> Unit) -> Unit, onData: (JSONObject) -> Unit) {
        isLoading = true
        error = null
        // Results are posted to the main looper before any state is touched, so this works
        // whichever thread Api calls back on.
        call { response ->
            main.post {
                isLoading = false
                try {
                    // ret must be 0, and a missing ret counts as -1, a failure. Otherwise msg
                    // becomes the error text, e.g. ret 1 with msg x shows the failure prefix
                    // followed by x.
                    if (response.optInt("ret", -1) != 0) throw Exception(response.optString("msg"))
                    // A missing data object, or a parse exception thrown inside onData, is caught
                    // below as well.
                    onData(response.getJSONObject("data"))
                } catch (e: Exception) {
                    error = "加载失败: ${e.message}"
                }
            }
        }
    }

    // Runs on first composition and whenever reload changes. When todayData is already set it does
    // nothing, so retry refetches only while the list is empty.
    LaunchedEffect(reload) {
        if (todayData == null) {
            request({ Api.getTodayEvents(context, "today", it) }) { data ->
                val parsed = parseTodayData(data)
                // The cache is filled and marked loaded before state changes, so a later instance
                // of the screen starts from this parsed data.
                TodayEventsCache.cachedData = parsed
                TodayEventsCache.isLoaded = true
                todayData = parsed
            }
        }
    }
    // Clearing error first lets back also leave an error view. From LIST, back leaves the screen
    // through onBack.
    val goBack = {
        error = null
        when (screenState) {
            ScreenState.CHAPTER -> screenState = ScreenState.DETAIL
            ScreenState.DETAIL -> screenState = ScreenState.LIST
            ScreenState.LIST -> onBack()
        }
    }
    // Intercepts system back at every level, including LIST, where goBack forwards to onBack.
    BackHandler(onBack = goBack)

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = goBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text(
                    when (screenState) { ScreenState.LIST -> "史书今日"; ScreenState.DETAIL -> "记录详情"; ScreenState.CHAPTER -> "原文" },
                    style = MaterialTheme.typography.titleLarge
                )
            }
            when {
                // Loading takes precedence over error and content, so the previous view is hidden
                // while any request is in flight.
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    InkLoadingAnimation(size = 64.dp, text = "加载中")
                }
                // An error replaces the content at any level, with a retry button underneath.
                error != null -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(48.dp))
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    Button(onClick = {
                        when (screenState) {
                            // On LIST, bumping reload reruns the fetch. Elsewhere, retry only
                            // returns to LIST and does not repeat the failed detail or chapter
                            // request.
                            ScreenState.LIST -> reload++
                            else -> screenState = ScreenState.LIST
                        }
                        error = null
                    }) { Text("重试") }
                }
                // If todayData is null and nothing is loading or failing, nothing is drawn below
                // the title bar.
                screenState == ScreenState.LIST -> todayData?.let { data ->
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                        // The header item shows the date, lunar date, do and avoid lists and
                        // totals above the event rows.
                        item {
                            val info = data.today
                            Column(Modifier.padding(bottom = 12.dp)) {
                                Text("${info.gregorian} ${info.dayOfWeek}", style = MaterialTheme.typography.titleMedium)
                                // The solar term and its separator are added only when term is
                                // non-null.
                                Text("农历${info.lunar}${info.term?.let { " · $it" } ?: ""}", style = MaterialTheme.typography.bodyMedium)
                                Text("宜 ${info.todos.joinToString(" ")}　忌 ${info.avoids.joinToString(" ")}", style = MaterialTheme.typography.bodySmall)
                                Text(
                                    "共 ${data.statistics.totalRecords} 条记载，跨越 ${data.statistics.yearSpan} 年，出自 ${data.statistics.booksCount} 部史书",
                                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // The click handler takes the id of the first record in the group's first
                        // book, so the group must hold at least one book with one record.
                        val itemContent = EventsListItemContent(data.events, data) { group ->
                            val id = group.books.first().records.first().id
                            // On success the detail is stored and the view moves to DETAIL. On
                            // failure the error view appears at the LIST level.
                            request({ Api.getTodayDetail(context, id, it) }) { d ->
                                detail = parseEventDetail(d)
                                screenState = ScreenState.DETAIL
                            }
                        }
                        // called directly: the class's compiled invoke takes the composer itself
                        items(data.events.size) { index -> itemContent.invoke(this, index) }
                    }
                }
                // Nothing is drawn if detail is null.
                screenState == ScreenState.DETAIL -> detail?.let { d ->
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                        Text(d.sentence, style = MaterialTheme.typography.titleMedium)
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        Text("出处：《${d.bookName}》${d.chapter}")
                        Text("朝代：${d.dynasty}　${d.reignTitle}（${d.emperorName}）")
                        // The leap marker is shown only when isLeapMonth is exactly 1.
                        Text("纪年：${d.eraName}${d.eraYear}年${if (d.isLeapMonth == 1) "闰" else ""}${d.eraMonth}月${d.eraDay}日")
                        Text("干支：${d.ganzhiYear}年 ${d.ganzhiDay}日　生肖：${d.zodiac}")
                        Text("公历：${d.year}年${d.month}月${d.day}日")
                        // Fetches the chapter by the detail's id; on success the view moves to
                        // CHAPTER.
                        Button(onClick = {
                            request({ Api.getTodayChapter(context, d.id, it) }) { c ->
                                chapter = parseChapterContent(c)
                                screenState = ScreenState.CHAPTER
                            }
                        }, modifier = Modifier.padding(top = 16.dp)) { Text("查看原文") }
                    }
                }
                else -> chapter?.let { c ->
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                        Text("《${c.bookName}》${c.chapter}", style = MaterialTheme.typography.titleMedium)
                        // 原文中的这句加粗标出
                        val start = c.content.indexOf(c.sentence)
                        Text(buildAnnotatedString {
                            // When the sentence is not found the content is shown unstyled.
                            // Otherwise it is split around the first match, e.g. content abcde
                            // with sentence cd gives ab, bold cd, then e.
                            if (start < 0) append(c.content) else {
                                append(c.content.substring(0, start))
                                withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)) { append(c.sentence) }
                                append(c.content.substring(start + c.sentence.length))
                            }
                        }, modifier = Modifier.padding(top = 8.dp).fillMaxHeight())
                    }
                }
            }
        }
    }
}
