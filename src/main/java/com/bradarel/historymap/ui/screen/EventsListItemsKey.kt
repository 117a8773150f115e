/*
 * Produces each list item's key by calling the key function with the index and its item.
 */
package com.bradarel.historymap.ui.screen

private class EventsListItemsKey(
  private val key: (Int, Any) -> Any,
  private val items: List<Any>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(index, items[index])
}
