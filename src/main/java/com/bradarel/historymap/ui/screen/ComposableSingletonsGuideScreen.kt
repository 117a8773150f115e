/*
 * Holds reusable, stateless composable lambdas: a pager page body that turns a page index into a
 * full-size splash image, and a padded text label for a row-scoped slot such as button content.
 * Both are plain values, so callers pass them straight into content parameters.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R

object `ComposableSingletons$GuideScreenKt` {
    /**
     * Indexes 0 to 4 pick five different splash drawables. Any other index, for example 5 or -1,
     * falls back to the first image, so a pager with more than five pages repeats it instead of
     * failing. The content description includes the index, so each page is described differently.
     */
    internal val guidePage: @Composable PagerScope.(Int) -> Unit = { page: Int ->
        Image(
            painter = painterResource(
                id = when (page) {
                    0 -> R.drawable.ic_splash1
                    1 -> R.drawable.ic_splash2
                    2 -> R.drawable.ic_splash3
                    3 -> R.drawable.ic_splash4
                    4 -> R.drawable.ic_splash5
                    else -> R.drawable.ic_splash1
                }
            ),
            contentDescription = "Guide Image $page",
            modifier = Modifier.fillMaxSize()
        )
    }

    internal val startExploringLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "开始探索之旅！",
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
