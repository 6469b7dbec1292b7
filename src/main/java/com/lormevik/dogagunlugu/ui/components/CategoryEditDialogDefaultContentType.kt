/*
 * Returns null for every category row, so all rows share one content type.
 */
package com.lormevik.dogagunlugu.ui.components

object CategoryEditDialogDefaultContentType : Function1<CategoryRow, Any?> {
  override fun invoke(item: CategoryRow): Any? = null
}
