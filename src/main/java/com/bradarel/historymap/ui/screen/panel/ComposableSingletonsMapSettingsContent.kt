/*
 * Holds ready-made composable lambdas as vals of one object, so each is built once and the same
 * instance can be passed as a slot on every recomposition. Colors and text styles are read from
 * MaterialTheme when a lambda runs, not when it is stored, so they follow the current theme.
 */
package com.bradarel.historymap.ui.screen.panel

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R

// Shared placeholder text and icon lambdas for the map settings panel.
object `ComposableSingletons$MapSettingsContentKt` {

/**
 * Uses bodyMedium with onSurfaceVariant, the same tint as the search and clear icons, so the hint
 * and icons match.
 */
internal val searchPlaceholder: @Composable () -> Unit = { Text(
        text = "搜索当前地图、或数字切换年代",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )}

/**
 * The contentDescription text is what accessibility services read for this icon.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "搜索",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )}

internal val clearIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "清空",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    ) }

/**
 * No tint is passed, so Icon falls back to the current LocalContentColor, unlike the three entries
 * above.
 */
internal val rotateIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.ic_screen_rotation),
        contentDescription = "旋转",
        modifier = Modifier.size(24.dp)
    )}

/**
 * Fixed at 24 dp, the same as the rotate icon.
 */
internal val shareIcon: @Composable () -> Unit = {Icon(
        painter = painterResource(id = R.drawable.moved_location),
        contentDescription = "分享",
        modifier = Modifier.size(24.dp)
    )}
}
