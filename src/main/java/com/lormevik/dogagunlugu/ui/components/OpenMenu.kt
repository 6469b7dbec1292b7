/*
 * Callback that shows a menu by setting its shared visibility state to true.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState

class OpenMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
