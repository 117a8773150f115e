/*
 * Provides two icon composables built from Material filled icons, an arrow and a cross, each with
 * its own content description for accessibility.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$SimpleWebViewScreenKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = "返回上一页"
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "关闭页面"
        )
    }
}
