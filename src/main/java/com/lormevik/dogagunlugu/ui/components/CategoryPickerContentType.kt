/*
 * Maps a list index to its row's content type by calling contentType on items[index].
 */
package com.lormevik.dogagunlugu.ui.components

class CategoryPickerContentType(
  val contentType: Function1<CategoryRow, Any?>,
  val items: List<CategoryRow>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
