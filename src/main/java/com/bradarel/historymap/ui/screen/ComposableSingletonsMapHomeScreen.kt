/*
 * Provides one stateless icon composable, drawn from a drawable resource, for reuse as button
 * content.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R

object `ComposableSingletons$MapHomeScreenKt` {
    /**
     * A tint of Color.Unspecified keeps the drawable's own colours instead of recolouring it with
     * the current content colour. The size is fixed at 48 dp.
     */
    internal val fabIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.bottom_button),
            contentDescription = "菜单",
            modifier = Modifier.size(48.dp),
            tint = Color.Unspecified
        )
    }
}
