package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun marqueeAnimation(isMarqueeVisible: MutableState<Boolean>) {
    // Keep the marquee visible for three minutes
    repeat(3) {
        delay(60000L)
    }

    // Reached only if the coroutine survives all three waits uncancelled.
    isMarqueeVisible.value = false
}
