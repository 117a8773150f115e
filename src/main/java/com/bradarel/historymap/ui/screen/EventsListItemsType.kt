/*
 * Gives every index a null content type, whether or not the item at that index is null.
 */
package com.bradarel.historymap.ui.screen

private class EventsListItemsType(
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = items[index]?.let { null }
}
