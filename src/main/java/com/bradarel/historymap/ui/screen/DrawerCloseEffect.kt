/*
 * Closes the drawer by setting the shared open-state flag false.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.runtime.MutableState

fun drawerCloseEffect(isDrawerOpen: MutableState<Boolean>) {
    // Close the drawer
    isDrawerOpen.value = false
}
