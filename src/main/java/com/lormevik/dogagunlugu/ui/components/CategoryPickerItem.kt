/*
 * Draws one entry of a lazy list of category rows that the user picks from. For a given index it
 * reads the CategoryRow from items and marks it selected when its category id equals selectedId.
 * It then passes the icon, name, depth and that flag to CategoryPickRow. The click action is held
 * in the composer's remembered slot and calls onSelect with the row's category id. When scope and
 * index are flagged unchanged and the composer is skipping, the body is skipped.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategoryPickerItem(
  val items: List<CategoryRow>,
  val selectedId: Int?,
  val onSelect: Function1<Int, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Only compare the scope and the index when the caller has not already told us whether they changed.
    if ((changed and 0xe) == 0) {
      if (composer.changed(scope)) {
        dirty = dirty or 4
      } else {
        dirty = dirty or 2
      }
    }
    if ((changed and 0x70) == 0) {
      if (composer.changed(index)) {
        dirty = dirty or 32
      } else {
        dirty = dirty or 16
      }
    }
    // The skip needs the masked flags to equal 146: 2 for an unchanged scope, 16 for an unchanged
    // index, and 128 from the caller's changed value.
    if ((dirty and 0x2db) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
        )
      }
      val row = items[index]
      val rowDirty = dirty and 0xe
      composer.startReplaceableGroup(-432480185)
      sourceInformation(composer, "C*102@4881L73,102@4752L202:CategoryComponents.kt#cahpvu")
      val icon = row.category.icon
      val name = row.category.name
      val depth = row.depth
      val selected = selectedId == row.category.id
      // Remembered click action, recreated when the callback or the row changes.
      composer.startReplaceableGroup(-1633490746)
      sourceInformation(composer, "CC(remember):CategoryComponents.kt#9igjgp")
      // The non-short-circuit or means composer.changed(onSelect) runs on every pass, so its value
      // is recorded for the next comparison. Because rowDirty holds only 0xe bits, the second term
      // reduces to composer.changed(row). A change in either one rebuilds the lambda.
      val invalid = composer.changed(onSelect) or
        ((((rowDirty and 0x70) xor 0x30) > 32 && composer.changed(row)) || (rowDirty and 0x30) == 32)
      var onClick = composer.rememberedValue()
      if (invalid || onClick == Composer.Empty) {
        // The lambda captures this row, so a stale one would report the id of an earlier row.
        onClick = { onSelect.invoke(row.category.id) }
        composer.updateRememberedValue(onClick)
      }
      @Suppress("UNCHECKED_CAST")
      val onClickAction = onClick as () -> Unit
      composer.endReplaceableGroup()
      CategoryPickRow(icon, name, depth, selected, onClickAction, composer, 0)
      composer.endReplaceableGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
