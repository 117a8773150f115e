/*
 * Shows a full-screen black onboarding pager of five pages, with a row of page dots and a button
 * stacked at the bottom center over it. The button only calls onDismiss, so the caller decides
 * when the guide goes away.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 新手引导：五张引导图的翻页与“开始探索之旅！”按钮 */
@Composable
fun GuideScreen(onDismiss: () -> Unit) {
    val singletons = `ComposableSingletons$GuideScreenKt`
    // The page count of 5 here must match the repeat(5) dot row below, or the dots and pages fall
    // out of step.
    val pagerState = rememberPagerState { 5 }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), pageContent = singletons.guidePage)
        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 16.dp)) {
                // The dot for the pager's current page takes the theme primary color and every
                // other dot is light gray. currentPage is state, so the dots recompose as the user
                // swipes.
                repeat(5) { page ->
                    val color = if (page == pagerState.currentPage) MaterialTheme.colorScheme.primary else Color.LightGray
                    Box(Modifier.size(8.dp).background(color, CircleShape))
                }
            }
            // The button does not require reaching the last page, so the guide can be dismissed
            // from any page.
            Button(onClick = onDismiss, content = singletons.startExploringLabel)
        }
    }
}
