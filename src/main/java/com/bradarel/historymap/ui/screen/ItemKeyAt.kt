package com.bradarel.historymap.ui.screen

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
