/*
 * Draws one attachment of a horizontal strip as a 104dp rounded preview that opens the attachment
 * at its index when tapped. When the key resolves to a file, it also draws a small overflow button
 * that opens a dropdown of further actions. The list, context and callbacks are captured once in
 * the constructor. The operator extension on LazyItemScope is then called with an index, so it
 * must run inside a lazy list item. Each item keeps its own remembered menu flag, which the button
 * sets and both dismiss paths clear.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MediaStorage

/**
 * Ek şeridinde (LazyRow) tek bir öğeyi çizer: 104dp önizleme ve dosya varsa
 * sağ üst köşede seçenekler menüsü.
 */
class AttachmentStripItem(
    private val items: List<String>,
    private val context: Context,
    private val onOpen: (Int) -> Unit,
    private val saver: (String) -> Unit,
) {
    /**
     * Reads items[i] directly, so i must be a valid index into items or the call throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val key = items[i]
        val file = MediaStorage.resolve(context, key)
        val kind = MediaStorage.kind(key)
        var menuOpen by remember { mutableStateOf(false) }
        // Remembering the lambda with onOpen and i as keys keeps the same click handler across
        // recompositions; it is rebuilt only when the callback or the index changes.
        val onClick = remember(onOpen, i) { { onOpen(i) } }
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                modifier = Modifier
                    .size(104.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = onClick),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                AttachmentStripThumbnail(file, kind, key)
            }
            // The options button and menu appear only when resolve returns a file; a key without a
            // file still shows its thumbnail and can still be tapped to open.
            if (file != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable { menuOpen = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Seçenekler",
                        modifier = Modifier.size(18.dp), tint = Color.White)
                }
                // The menu anchors to the enclosing Box, and outside dismissal and the menu's own
                // onDismiss both clear the same flag.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    AttachmentStripMenu(onOpen, i, context, file, key, saver, onDismiss = { menuOpen = false })
                }
            }
        }
    }
}
