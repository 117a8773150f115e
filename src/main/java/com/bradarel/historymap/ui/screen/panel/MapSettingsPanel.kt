/*
 * Builds the map panel that drives the map WebView. It has a search field that either changes the
 * year or runs a place search, results or tips below it, and buttons for rotate, 2D/3D, share and
 * close. Base-layer choices and label toggles follow. Search text, results, loading and year live
 * in the caller and change only through the callbacks, while 3D mode and the label switches are
 * held here. Every map action goes through WebApi and is skipped when webView is null.
 */
package com.bradarel.historymap.ui.screen.panel

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.SearchResultItem
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.common.WebApi
import com.bradarel.historymap.ui.screen.BottomMapItem
import com.bradarel.historymap.ui.screen.BottomMapSettingItem
import com.bradarel.historymap.ui.screen.ContentSetting
import com.bradarel.historymap.ui.screen.ContentSettingItem
import com.bradarel.historymap.ui.screen.ContentSettingState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 分享当前位置用的链接；MainActivity 以同样的形式读回 */
fun shareLink(year: String, lng: String, lat: String, zoom: String) =
    "${GlobalConfig.urlHost}/explore?year=$year&lng=$lng&lat=$lat&zoom=$zoom"

/**
 * 地图：搜索（提示、结果、飞到结果处，数字切换年代）、旋转、2D/3D、分享当前位置、底图与标签
 */
@Composable
fun MapSettingsContent(
    webView: WebView?,
    context: Context,
    onHeightChange: (Dp) -> Unit,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onShowNoResultHint: (Boolean) -> Unit,
    onClearResults: () -> Unit,
    onSearch: (String) -> Unit,
    tips: List<String>,
    searchResultItems: List<SearchResultItem>,
    searchResultVisible: Boolean,
    isLoading: Boolean,
    onSearchResultItemsChange: (List<SearchResultItem>) -> Unit,
    onSearchResultVisibleChange: (Boolean) -> Unit,
    onLoadingChange: (Boolean) -> Unit,
    onYearChange: (Int) -> Unit,
    onClosePanel: () -> Unit
) {
    val singletons = `ComposableSingletons$MapSettingsContentKt`
    val coroutineScope = rememberCoroutineScope()
    var is3D by remember { mutableStateOf(GlobalConfig.is3DMode()) }
    // is3D starts from GlobalConfig.is3DMode() and is then kept current by the
    // GlobalConfig.onIs3DModeChanged callback. Only one such callback exists, and leaving the
    // composition sets it to null.
    DisposableEffect(Unit) {
        GlobalConfig.onIs3DModeChanged = { is3D = it }
        onDispose { GlobalConfig.onIs3DModeChanged = null }
    }
    // Each label entry holds its own MutableState seeded from Api, remembered so that toggles
    // survive recomposition. type is both the key into labelSetters and the id sent to the page;
    // key is the preference name.
    val labels = remember {
        listOf(
            ContentSettingState("经纬度线", "graticule", mutableStateOf(Api.getLabelGraticule()), R.drawable.ic_grid_on, GlobalConfig.KEY_GRATICULE),
            ContentSettingState("国家区域", "country", mutableStateOf(Api.getLabelCountry()), R.drawable.ic_activity_zone, GlobalConfig.KEY_COUNTRY),
            ContentSettingState("都城位置", "capital", mutableStateOf(Api.getLabelCapital()), R.drawable.ic_things_to_do, GlobalConfig.KEY_CAPITAL),
            ContentSettingState("主要城市", "city", mutableStateOf(Api.getLabelCity()), R.drawable.ic_apartment, GlobalConfig.KEY_CITY),
            ContentSettingState("关隘数据", "pass", mutableStateOf(Api.getLabelPass()), R.drawable.ic_merge, GlobalConfig.KEY_PASS),
            ContentSettingState("世界山脉", "mountain", mutableStateOf(Api.getLabelMountain()), R.drawable.ic_landscape, GlobalConfig.KEY_MOUNTAIN),
            ContentSettingState("世界河流", "river", mutableStateOf(Api.getLabelRiver()), R.drawable.ic_water, GlobalConfig.KEY_RIVER),
            ContentSettingState("年代事件", "event", mutableStateOf(Api.getLabelEvent()), R.drawable.ic_event, GlobalConfig.KEY_EVENT)
        )
    }
    // getValue below throws if a label type has no entry here, so every type in labels needs a
    // matching setter.
    val labelSetters: Map<String, (Boolean) -> Unit> = mapOf(
        "graticule" to Api::setLabelGraticule, "country" to Api::setLabelCountry, "capital" to Api::setLabelCapital,
        "city" to Api::setLabelCity, "pass" to Api::setLabelPass, "mountain" to Api::setLabelMountain,
        "river" to Api::setLabelRiver, "event" to Api::setLabelEvent
    )

    // 输入的是数字则切换年代，否则搜索地点
    fun submit(text: String) {
        // Trimmed text that parses as an integer is always treated as a year and never searched.
        // For example, " 618 " gives 618 and, if it lies inside yearMin..yearMax, switches the
        // year with a toast; an integer outside that range only shows the range toast. Any other
        // non-blank text, such as a place name, is searched in trimmed form, and blank text does
        // nothing.
        val year = text.trim().toIntOrNull()
        when {
            year == null -> if (text.isNotBlank()) onSearch(text.trim())
            year in GlobalConfig.yearMin..GlobalConfig.yearMax -> {
                onYearChange(year)
                Toast.makeText(context, "切换到${Utils.formatYear(year)}", Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(context, "年代须在 ${GlobalConfig.yearMin} 到 ${GlobalConfig.yearMax} 之间", Toast.LENGTH_SHORT).show()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Emptying the field by typing clears the results. Unlike the clear button, it leaves
        // loading and the no-result hint as they are.
        OutlinedTextField(
            value = searchText,
            onValueChange = {
                onSearchTextChange(it)
                if (it.isEmpty()) onClearResults()
            },
            placeholder = singletons.searchPlaceholder,
            leadingIcon = singletons.searchIcon,
            trailingIcon = if (searchText.isEmpty()) null else {
                {
                    IconButton(onClick = {
                        onSearchTextChange("")
                        onClearResults()
                        onLoadingChange(false)
                        onShowNoResultHint(false)
                    }, content = singletons.clearIcon)
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit(searchText) }),
            modifier = Modifier.fillMaxWidth()
        )
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
        }
        if (searchResultVisible) {
            // This call runs during composition, so the no-result hint is reported again on every
            // recomposition while results are shown. An empty list also shows the inline not-found
            // text.
            onShowNoResultHint(searchResultItems.isEmpty())
            if (searchResultItems.isEmpty()) Text("未找到相关地点", color = MaterialTheme.colorScheme.onSurfaceVariant)
            searchResultItems.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().clickable {
                    // After flying to the result, both the visibility flag and the list are reset
                    // and the panel height is set to 200.dp through the caller.
                    webView?.let { WebApi.flyTo(it, item.x, item.y, item.zoom) }
                    onSearchResultVisibleChange(false)
                    onSearchResultItemsChange(emptyList())
                    onHeightChange(200.dp)
                }.padding(vertical = 8.dp)) {
                    Text(item.name, modifier = Modifier.weight(1f))
                    Text(item.type, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            // Tips show only while no result list is visible. Tapping one fills the field and
            // searches it directly, skipping the year check in submit, so a numeric tip is
            // searched as a place.
            tips.forEach { tip ->
                Text(tip, modifier = Modifier.fillMaxWidth().clickable {
                    onSearchTextChange(tip)
                    onSearch(tip)
                }.padding(vertical = 8.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            FilledTonalIconButton(onClick = { webView?.let { WebApi.rotate(it) } }, content = singletons.rotateIcon)
            // The icon shows the mode to switch to. It changes when the page reports the new mode
            // through onIs3DModeChanged, not when the button is tapped.
            FilledTonalIconButton(onClick = { webView?.let { WebApi.flip3d(it) } }) {
                Icon(
                    painterResource(if (is3D) R.drawable.two_d else R.drawable._d_rotation),
                    contentDescription = if (is3D) "切换到2D" else "切换到3D",
                    modifier = Modifier.size(24.dp)
                )
            }
            FilledTonalIconButton(onClick = {
                // 先让页面回报当前位置（存入 WebApi.currLocation），再分享
                webView?.let { WebApi.saveMapInfo(it) }
                coroutineScope.launch {
                    // The 300 ms wait is the only ordering between saveMapInfo and reading
                    // currLocation, and whatever currLocation holds at that moment is shared. A
                    // numeric year is shown through formatYear and any other year string as is,
                    // followed by the shareLink URL. For example, year 618, lng 108.9, lat 34.3
                    // and zoom 6 give urlHost/explore?year=618&lng=108.9&lat=34.3&zoom=6.
                    delay(300)
                    val loc = WebApi.currLocation
                    val text = "历史地图：${loc.year.toIntOrNull()?.let { Utils.formatYear(it) } ?: loc.year} " +
                        shareLink(loc.year, loc.lng, loc.lat, loc.zoom)
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
                    // Activity.
                    context.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, content = singletons.shareIcon)
            IconButton(onClick = onClosePanel) { Text("收起") }
        }
        Text("底图设置", style = MaterialTheme.typography.titleSmall)
        // Each base-layer entry sends its layer id string to changeBaseLayer. The list is rebuilt
        // on every composition and holds no state of its own.
        listOf(
            BottomMapItem(R.drawable.layer_base_light, "简易底图", "仅展示陆地边界以及海洋") { webView?.let { WebApi.changeBaseLayer(it, "GNOSIS_WORLD_LIGHT") } },
            BottomMapItem(R.drawable.layer_base_dark, "暗色底图", "调低对比度，适合深夜查看的底图") { webView?.let { WebApi.changeBaseLayer(it, "GNOSIS_WORLD_DARK") } },
            BottomMapItem(R.drawable.layer_watercolor, "基础底图", "简易底图的手绘彩色版") { webView?.let { WebApi.changeBaseLayer(it, "WATERCOLOR") } },
            BottomMapItem(R.drawable.layer_bingcn, "道路底图", "以当代城市道路为基础的底图") { webView?.let { WebApi.changeBaseLayer(it, "BINGCN") } },
            BottomMapItem(R.drawable.layer_satellite, "卫星底图", "以卫星遥感图片为基础的底图") { webView?.let { WebApi.changeBaseLayer(it, "GNOSIS_SATELLITE") } }
        ).forEach { BottomMapSettingItem(it) }
        Text("标签设置", style = MaterialTheme.typography.titleSmall)
        labels.forEach { item ->
            ContentSettingItem(ContentSetting(item.title, item.isEnabled.value) {
                // The state is flipped first, so the page, the Api setter and the PREFS_NAME
                // preference under item.key all receive the same new value.
                item.isEnabled.value = !item.isEnabled.value
                webView?.let { WebApi.toggleLayer(it, item.type, item.isEnabled.value) }
                labelSetters.getValue(item.type)(item.isEnabled.value)
                context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(item.key, item.isEnabled.value).apply()
            })
        }
    }
}
