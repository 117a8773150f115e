package com.bradarel.historymap.ui.screen

// Default per-item lambda of the list: yields null for every item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so one shared instance serves every list.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
