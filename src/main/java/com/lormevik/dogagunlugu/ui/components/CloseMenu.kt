/*
 * Callback object that hides a menu by setting its shared visibility state to false.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.runtime.MutableState

class CloseMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
