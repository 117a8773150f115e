/*
 * Waits through three one-minute delays, then sets the marquee state false; cancelling earlier
 * leaves it unchanged.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun marqueeVisibilityLoop(marqueeVisibleState: MutableState<Boolean>) {
    for (i in 0 until 3) {
        delay(1 * 60_000L)
    }
    // 彻底隐藏
    marqueeVisibleState.value = false
}
