/*
 * Callback that hides the menu, then shares the file through ExternalApps, passing a MIME type
 * that MediaStorage derives from the entry string and a fixed label string.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.utils.ExternalApps
import java.io.File

class CloseMenuAndShare(
    private val context: Context,
    private val file: File,
    private val entry: String,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        ExternalApps.shareFile(context, file, MediaStorage.mimeType(entry), "Paylaş")
    }
}
