/*
 * Callback that calls onOpen with the stored index, leaving any menu state untouched.
 */
package com.lormevik.dogagunlugu.ui.components

class OpenAttachment(
    private val onOpen: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onOpen(index)
    }
}
