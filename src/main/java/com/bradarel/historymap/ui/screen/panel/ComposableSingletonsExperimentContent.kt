package com.bradarel.historymap.ui.screen.panel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.R

// Shared icon lambdas for the experiment panel entries.
object `ComposableSingletons$ExperimentContentKt` {

/**
 * Held as vals, each lambda is built once and the same instance is reused on every recomposition.
 * Tints come from the active MaterialTheme color scheme, so they follow theme changes. Modifiers
 * apply outside-in: the 16 dp padding comes first, so the icon itself is 24 dp inside it.
 */
internal val mapSearchIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.map_search),
        contentDescription = "全网找图",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onPrimaryContainer
    )}

internal val todayInHistoryIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.calendar_month),
        contentDescription = "史书今日",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onSecondaryContainer
    )}

internal val weeklyArchaeologyIcon: @Composable () -> Unit = { Icon(
        painter = painterResource(id = R.drawable.newspaper),
        contentDescription = "一周考古",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onTertiaryContainer
    )}

/**
 * Shares onSurfaceVariant with the last entry rather than having a container role of its own.
 */
internal val programHistoryIcon: @Composable () -> Unit = {Icon(
        painter = painterResource(id = R.drawable.terminal),
        contentDescription = "程序历史",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )}

/**
 * Uses the error container role, which sets this entry's color apart from the rest.
 */
internal val historyFilmIcon: @Composable () -> Unit = {Icon(painter = painterResource(id = R.drawable.movie_edit),
        contentDescription = "历史荐影",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onErrorContainer)}

internal val historyBooksIcon: @Composable () -> Unit = {Icon(painter = painterResource(id = R.drawable.checkbook),
        contentDescription = "学史好书",
        modifier = Modifier
            .padding(16.dp)
            .size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)}
}
