/*
 * Draws one entry of a lazy list of category rows. For a given index it reads the CategoryRow from
 * items and checks whether its category id equals what categoryEditDialogParentId returns for
 * parentIdState. It then passes the icon, name, depth and that flag to CategoryPickRow. The click
 * action is a CategoryEditDialogPickParentAction built from the row and both shared states, and it
 * is kept in the composer's remembered slot so later passes reuse it. When scope and index are
 * flagged unchanged and the composer is skipping, the whole body is skipped.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CategoryEditDialogItem(
  val items: List<CategoryRow>,
  val parentIdState: MutableState<Int?>,
  val pickParentState: MutableState<Boolean>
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
    // Skips only when the masked flags equal 146 (2 + 16 + 128). That means scope is unchanged (2,
    // not 4), index is unchanged (16, not 32), and the 128 bit is set, which only the incoming
    // changed value can supply.
    if ((dirty and 0x2db) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
        )
      }
      // An index outside items throws IndexOutOfBoundsException.
      val row = items[index]
      val rowDirty = dirty and 0xe
      // Every start group call here is matched by an end group before the body returns; otherwise
      // the composer's groups go out of balance.
      composer.startReplaceableGroup(887308838)
      sourceInformation(composer, "C*209@9935L102,209@9841L196:CategoryComponents.kt#cahpvu")
      val icon = row.category.icon
      val name = row.category.name
      val depth = row.depth
      val selected = categoryEditDialogParentId(parentIdState) == row.category.id
      // Remembered click action, recreated when the row changes.
      composer.startReplaceableGroup(-1746271574)
      sourceInformation(composer, "CC(remember):CategoryComponents.kt#9igjgp")
      // rowDirty keeps only bits within 0xe, so (rowDirty and 0x70) is 0 and 0 xor 0x30 is 48,
      // which is greater than 32; the result therefore comes from composer.changed(row).
      val invalid = (((rowDirty and 0x70) xor 0x30) > 32 && composer.changed(row)) ||
        (rowDirty and 0x30) == 32
      var onClick = composer.rememberedValue()
      // Composer.Empty means nothing has been stored yet, so the first pass always builds the
      // action.
      if (invalid || onClick == Composer.Empty) {
        onClick = CategoryEditDialogPickParentAction(row, parentIdState, pickParentState)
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
