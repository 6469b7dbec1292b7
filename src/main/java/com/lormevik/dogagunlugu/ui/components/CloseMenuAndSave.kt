/*
 * Callback that hides the menu, then hands saver a one-item list holding only the stored entry.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState

class CloseMenuAndSave(
    private val saver: (List<String>) -> Unit,
    private val entry: String,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        saver(listOf(entry))
    }
}
