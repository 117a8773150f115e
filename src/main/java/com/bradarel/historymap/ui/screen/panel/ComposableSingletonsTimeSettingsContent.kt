/*
 * Keeps fixed icons, a title and button labels as vals of one object, so each lambda instance is
 * created once and reused across recompositions. Only the title reads MaterialTheme, and the other
 * texts take their style from where they are placed.
 */
package com.bradarel.historymap.ui.screen.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared icon, title and button-label lambdas for the time settings panel.
object `ComposableSingletons$TimeSettingsContentKt` {

/**
 * At 16 dp it is smaller than the 20 dp minus and plus icons.
 */
internal val editYearIcon: @Composable () -> Unit =  { Icon(
    imageVector = Icons.Default.Edit,
    contentDescription = "编辑年代",
    modifier = Modifier.size(16.dp)
) }

/**
 * Minus and plus both use 20 dp, so the pair renders at equal size.
 */
internal val minusIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Remove,
        contentDescription = "减少年代",
        modifier = Modifier.size(20.dp)
    )
}

internal val plusIcon: @Composable () -> Unit = { Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "增加年代",
        modifier = Modifier.size(20.dp)
    )
}

internal val editYearTitle: @Composable () -> Unit = { Text(
    text = "编辑年代",
    style = MaterialTheme.typography.titleMedium
) }

internal val yearLabel: @Composable () -> Unit =  { Text(text = "年代") }

/**
 * Typed with a RowScope receiver to fit button content slots, so it cannot go where a plain () ->
 * Unit slot is expected.
 */
internal val confirmLabel: @Composable RowScope.() -> Unit = { Text(text = "确定") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }
}
