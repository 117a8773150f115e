/*
 * Builds the about and settings panel. Each control reads its starting value from SettingsManager
 * and keeps its own local state for display. On change it writes the new value back, then pushes
 * the whole settings map to the map WebView through sendSettings. Haptic strength is the
 * exception: its chips write straight to the preferences and nothing is sent to the page.
 */
package com.bradarel.historymap.ui.screen.panel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.SettingsManager
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.common.WebApi
import com.bradarel.historymap.common.getCurrentHapticStrength
import kotlin.math.roundToInt

/**
 * Switch row whose checked state is seeded once from initial and then owned locally, so a later
 * change to initial is not picked up. The whole row is the toggleable target with the Switch role,
 * and the Switch itself takes no clicks (onCheckedChange = null). The row therefore acts as a
 * single control.
 */
@Composable
private fun SwitchRow(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    var checked by remember { mutableStateOf(initial) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch) { checked = it; onChange(it) }
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Slider row that snaps every drag position to the nearest multiple of step within min..max, e.g.
 * 1.23 with step 0.1 rounds 12.3 to 12 and gives 1.2. It reports through onChange only when the
 * drag ends, so a setting is written once per gesture. steps counts the stops between the ends:
 * min 0.5, max 2.0, step 0.1 gives 15 − 1 = 14, i.e. 16 selectable positions.
 */
@Composable
private fun SliderRow(label: String, initial: Float, min: Float, max: Float, step: Float, onChange: (Float) -> Unit) {
    var value by remember { mutableFloatStateOf(initial) }
    Text("$label：${"%.1f".format(value)}")
    Slider(
        value = value,
        onValueChange = { value = (Math.round(it / step) * step).coerceIn(min, max) },
        onValueChangeFinished = { onChange(value) },
        valueRange = min..max,
        steps = ((max - min) / step).roundToInt() - 1
    )
}

/**
 * 关于：版本、新手引导、用户协议，以及触感、文字大小、动态配色、图片压缩与三维地球设置；
 * 每项修改都存入 SettingsManager 并发给地图页面
 */
@Composable
fun AboutContent(onClosePanel: () -> Unit, onShowGuide: () -> Unit, context: Context, webView: WebView?) {
    val version = remember { Utils.getAppVersionInfo(context) }
    var haptic by remember { mutableIntStateOf(getCurrentHapticStrength(context)) }
    // Sends the full settings map, not just the changed key. With no WebView the call does
    // nothing.
    val sendSettings = { webView?.let { WebApi.changeSettings(it, SettingsManager.getAllSettings(context)) } }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("历史地图 ${version.second}（${version.first}）", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onShowGuide) { Text("新手引导") }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when context is not an Activity.
            OutlinedButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GlobalConfig.agreementUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("用户协议") }
            TextButton(onClick = onClosePanel) { Text("收起") }
        }
        Text("触感反馈", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip whose strength equals haptic is shown selected. Clicking a chip updates
            // that local state and saves KEY_HAPTIC_STRENGTH, without calling sendSettings.
            listOf(GlobalConfig.HAPTIC_STRENGTH_OFF to "关闭", GlobalConfig.HAPTIC_STRENGTH_MEDIUM to "适中", GlobalConfig.HAPTIC_STRENGTH_HIGH to "强")
                .forEach { (strength, label) ->
                    FilterChip(selected = haptic == strength, label = { Text(label) }, onClick = {
                        haptic = strength
                        SettingsManager.getPreferences(context).edit().putInt(GlobalConfig.KEY_HAPTIC_STRENGTH, strength).apply()
                    })
                }
        }
        // Text scale and terrain exaggeration take their bounds and step from GlobalConfig.
        // Changing those constants changes both the snapping and the number of slider stops.
        SliderRow("文字大小", SettingsManager.getTextScale(context), GlobalConfig.TEXT_SCALE_MIN, GlobalConfig.TEXT_SCALE_MAX, GlobalConfig.TEXT_SCALE_STEP) {
            SettingsManager.setTextScale(context, it); sendSettings()
        }
        SwitchRow("动态配色", SettingsManager.getDynamicColor(context)) { SettingsManager.setDynamicColor(context, it); sendSettings() }
        SwitchRow("图片压缩保存", SettingsManager.getCompressImage(context)) { SettingsManager.setCompressImage(context, it); sendSettings() }
        Text("三维地球", style = MaterialTheme.typography.titleSmall)
        SwitchRow("光照", SettingsManager.getEnableLighting(context)) { SettingsManager.setEnableLighting(context, it); sendSettings() }
        SliderRow(
            "地形夸张", SettingsManager.getTerrainVerticalExaggeration(context),
            GlobalConfig.TERRAIN_EXAGGERATION_MIN, GlobalConfig.TERRAIN_EXAGGERATION_MAX, GlobalConfig.TERRAIN_EXAGGERATION_STEP
        ) { SettingsManager.setTerrainVerticalExaggeration(context, it); sendSettings() }
        SwitchRow("天空盒", SettingsManager.getEnableSkyBox(context)) { SettingsManager.setEnableSkyBox(context, it); sendSettings() }
        SwitchRow("大气", SettingsManager.getEnableAtmosphere(context)) { SettingsManager.setEnableAtmosphere(context, it); sendSettings() }
    }
}
