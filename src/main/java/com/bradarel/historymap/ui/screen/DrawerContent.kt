/*
 * Builds the map screen's side drawer from top to bottom: the current year, a card of base-map
 * choices and a card of label-layer switches, all acting on the given WebView. Label switch states
 * are read from Api getters once into a remembered state list. Each tap flips an entry, sends the
 * new value to the map with WebApi.toggleLayer, and writes it back to Api and to
 * SharedPreferences. Base-map rows call WebApi.changeBaseLayer with a fixed layer name. The column
 * scrolls vertically, and its width is bounded by the screen width and by 250dp.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bradarel.historymap.R
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.common.WebApi

@Composable
fun DrawerContent(webView: WebView) {
    // Only the label switch callbacks use this, to open SharedPreferences.
    val context = LocalContext.current
    // Used for the column's minimum width: on a 360dp-wide screen, 0.6f gives a 216dp minimum.
    val screenWidthDp: Dp = LocalConfiguration.current.screenWidthDp.dp
    val density = LocalDensity.current
    // Height of the system bars, so the year title is not drawn under the status bar
    val windowInsets = ViewCompat.getRootWindowInsets(LocalView.current)?.getInsets(WindowInsetsCompat.Type.systemBars())
    // Converts the pixel top inset to dp with the current density, so 72px at density 3 becomes
    // 24dp. When the view has no root insets yet, the padding falls back to 0dp.
    val topPadding: Dp = windowInsets?.let { with(density) { it.top.toDp() } } ?: 0.dp
    // Remembered with no keys, so the Api getters are read only when this composable first enters
    // composition. Later changes to those values elsewhere do not appear here until the drawer is
    // composed again. Each type string is sent to WebApi.toggleLayer and also picks the matching
    // branch of the when in the toggle callback, so a new entry needs a matching branch there.
    val labelItems = remember {
        mutableStateListOf(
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

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The background comes after widthIn, so the half-transparent fill covers only the
        // column's own width, not the full-size Box.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .widthIn(min = screenWidthDp * 0.6f,max = 250.dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The year is read from Api at composition time. This text changes only when
            // DrawerContent recomposes, not when the year changes.
            Text(
                text = Utils.formatYear(Api.getYear()),
                modifier = Modifier
                    .padding(top = topPadding)
                    .padding(start = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "底图设置", 
                color = MaterialTheme.colorScheme.onSurface, 
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 16.dp)
            )
            // Clipping comes after the horizontal padding, so the rounded corners apply to the
            // inset card rather than to the full width.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp)),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // This list is rebuilt on every recomposition. Each onSelect lambda is
                    // remembered and keyed on webView, so the same lambda instance is reused while
                    // the WebView stays the same. The layer name strings are passed to WebApi as
                    // written.
                    val mapItems = listOf(
                        BottomMapItem(R.drawable.layer_base_light, "简易底图", "仅展示陆地边界以及海洋", onSelect = remember(webView) {
                            { WebApi.changeBaseLayer(webView, "GNOSIS_WORLD_LIGHT") }
                        }),
                        BottomMapItem(R.drawable.layer_base_dark, "暗色底图", "调低对比度，适合深夜查看的底图", onSelect = remember(webView) {
                            { WebApi.changeBaseLayer(webView, "GNOSIS_WORLD_DARK") }
                        }),
                        BottomMapItem(R.drawable.layer_watercolor, "基础底图", "简易底图的手绘彩色版", onSelect = remember(webView) {
                            { WebApi.changeBaseLayer(webView, "WATERCOLOR") }
                        }),
                        BottomMapItem(R.drawable.layer_bingcn, "道路底图", "以当代城市道路为基础的底图", onSelect = remember(webView) {
                            { WebApi.changeBaseLayer(webView, "BINGCN") }
                        }),
                        BottomMapItem(R.drawable.layer_satellite, "卫星底图", "以卫星遥感图片为基础的底图", onSelect = remember(webView) {
                            { WebApi.changeBaseLayer(webView, "GNOSIS_SATELLITE") }
                        })
                    )
                    // One row per entry, shown in the order of the list above.
                    mapItems.forEach { item ->
                        BottomMapSettingItem(item)
                    }
                }
            }
            Text(
                text = "标签设置",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(start = 16.dp)
            )
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp)),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // Reading each item's state inside this loop ties the row to that state, so
                    // flipping it recomposes the row.
                    labelItems.forEach { item ->
                        // Toggles the layer on the map and persists the new state
                        val onSelect = remember(context, item, webView) {
                            {
                                // Looked up again on every tap under GlobalConfig.PREFS_NAME. The
                                // keys written below are the same ones stored in each
                                // ContentSettingState.
                                val prefs = context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
                                // The value is flipped first, so the map, Api and the stored
                                // preference all get the new value. For example, false becomes
                                // true, and then toggleLayer receives true.
                                item.isEnabled.value = !item.isEnabled.value
                                WebApi.toggleLayer(webView, item.type, item.isEnabled.value)
                                // Chooses the Api setter and preference key by type string. A type
                                // with no branch here still updates the map and the row, but is
                                // neither saved to Api nor persisted.
                                when (item.type) {
                                    "graticule" -> {
                                        Api.setLabelGraticule(item.isEnabled.value)
                                        // commit() writes to disk synchronously on the calling
                                        // thread and returns a success flag, which is not checked
                                        // here. The other branches follow the same pattern with
                                        // their own keys.
                                        prefs.edit().putBoolean(GlobalConfig.KEY_GRATICULE, item.isEnabled.value).commit()
                                    }
                                    "country" -> {
                                        Api.setLabelCountry(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_COUNTRY, item.isEnabled.value).commit()
                                    }
                                    "capital" -> {
                                        Api.setLabelCapital(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_CAPITAL, item.isEnabled.value).commit()
                                    }
                                    "city" -> {
                                        Api.setLabelCity(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_CITY, item.isEnabled.value).commit()
                                    }
                                    "pass" -> {
                                        Api.setLabelPass(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_PASS, item.isEnabled.value).commit()
                                    }
                                    "mountain" -> {
                                        Api.setLabelMountain(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_MOUNTAIN, item.isEnabled.value).commit()
                                    }
                                    "river" -> {
                                        Api.setLabelRiver(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_RIVER, item.isEnabled.value).commit()
                                    }
                                    "event" -> {
                                        Api.setLabelEvent(item.isEnabled.value)
                                        prefs.edit().putBoolean(GlobalConfig.KEY_EVENT, item.isEnabled.value).commit()
                                    }
                                }
                            }
                        }
                        // Passes a snapshot of the current value plus the remembered callback. The
                        // row reflects a tap through recomposition, not through a binding it holds
                        // itself.
                        ContentSettingItem(
                            ContentSetting(
                                title = item.title,
                                isEnabled = item.isEnabled.value,
                                onSelect = onSelect
                            )
                        )
                    }
                }
            }
        }
    }
}
