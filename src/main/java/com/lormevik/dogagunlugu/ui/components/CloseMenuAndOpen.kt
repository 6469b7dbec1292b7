/*
 * Callback that hides the menu, then calls onOpen with the stored index, in that order.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState

class CloseMenuAndOpen(
    private val onOpen: (Int) -> Unit,
    private val index: Int,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onOpen(index)
    }
}
