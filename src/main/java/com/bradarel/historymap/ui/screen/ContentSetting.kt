/*
 * Describes the map label toggles and draws one as a full-width row whose title and switch act as
 * a single control. ContentSettingState carries a label type's mutable flag and storage key.
 * ContentSetting is the read-only snapshot plus callback that ContentSettingItem draws.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** 一类地图标签的开关状态：标题、图层类型、是否显示、图标与保存用的键 */
data class ContentSettingState(
    val title: String,
    val type: String,
    val isEnabled: MutableState<Boolean>,
    val icon: Int,
    val key: String
)

/** 一行开关所需的数据 */
data class ContentSetting(
    val title: String,
    val isEnabled: Boolean,
    val onSelect: () -> Unit
)

/** 标题与开关的一行，整行可点 */
@Composable
fun ContentSettingItem(setting: ContentSetting) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = setting.isEnabled, role = Role.Switch) { setting.onSelect() }
            .padding(vertical = 4.dp)
    ) {
        Text(setting.title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the switch display-only, so taps land only on the row and
        // are handled once.
        Switch(checked = setting.isEnabled, onCheckedChange = null)
    }
}
