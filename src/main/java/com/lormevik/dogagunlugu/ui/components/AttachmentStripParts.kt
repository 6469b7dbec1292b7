/*
 * Supplies two parts of an attachment strip: a thumbnail that hands off to AttachmentPreview, and
 * the menu items for one attachment. The items are bare DropdownMenuItem rows meant to sit inside
 * the caller's DropdownMenu. Each item calls onDismiss first and then runs its action, so the menu
 * closes before a share chooser or a save starts.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lormevik.dogagunlugu.data.MediaKind
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.utils.ExternalApps
import java.io.File

/** Ek şeridindeki önizleme: dosya türüne göre resim/video karesi ya da dosya simgesi. */
@Composable
fun AttachmentStripThumbnail(file: File?, kind: MediaKind, key: String) {
    // AttachmentPreview's result is called at once with (), inside this composition.
    AttachmentPreview(file, kind, key)()
}

/** Ek şeridindeki bir ekin seçenekleri: aç, paylaş, telefona kaydet. Her seçim menüyü kapatır. */
@Composable
fun AttachmentStripMenu(
    onOpen: (Int) -> Unit,
    index: Int,
    context: Context,
    file: File,
    key: String,
    saver: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Aç") },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) },
        onClick = { onDismiss(); onOpen(index) },
    )
    // The MIME type is derived from key through MediaStorage, not from the File itself.
    DropdownMenuItem(
        text = { Text("Paylaş") },
        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
        onClick = { onDismiss(); ExternalApps.shareFile(context, file, MediaStorage.mimeType(key), "Paylaş") },
    )
    // Saving hands only the key to saver; file and context are not used for this item.
    DropdownMenuItem(
        text = { Text("Telefona kaydet") },
        leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
        onClick = { onDismiss(); saver(key) },
    )
}
