/*
 * Sets the shared busy state to the import title paired with the given message.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.runtime.MutableState

internal class ImportingStatus(
    private val msg: String,
    private val busy: MutableState<Pair<String, String>?>
) { suspend operator fun invoke() { busy.value = "İçe aktarılıyor" to msg } }
