/*
 * Maps a list index to a key by calling key on that row.
 */
package com.lormevik.dogagunlugu.ui.components

class CategoryEditDialogKey(
  val key: Function1<CategoryRow, Any>,
  val items: List<CategoryRow>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
