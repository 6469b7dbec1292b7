/*
 * Renders a preview tile for one attachment in one of three layouts: a fixed message when the file
 * is null, a cropped thumbnail loaded through Coil for images and videos, or an icon with
 * extension and name for every other kind. The kind picks the thumbnail layout, but inside the
 * icon layout only the entry string is used, through MediaStorage, to choose the icon and derive
 * the label and name. The class is called like a composable function: callers build it with file,
 * kind and entry, then invoke it during composition.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lormevik.dogagunlugu.data.MediaKind
import com.lormevik.dogagunlugu.data.MediaStorage
import java.io.File

class AttachmentPreview(
    private val file: File?,
    private val kind: MediaKind,
    private val entry: String,
) {
    @Composable
    operator fun invoke() {
        // Box stacks its children, so centring here places the video play icon over the middle of
        // the thumbnail drawn before it.
        Box(contentAlignment = Alignment.Center) {
            when {
                // The null check comes first, so a missing file shows this message even when the
                // kind is IMAGE or VIDEO.
                file == null -> Text(
                    "Dosya bulunamadı",
                    modifier = Modifier.padding(6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
                kind == MediaKind.IMAGE || kind == MediaKind.VIDEO -> {
                    // The File itself is the Coil model; fillMaxSize with Crop fills whatever
                    // bounds the parent gives, cutting off edges rather than letterboxing.
                    AsyncImage(
                        model = file,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Drawn after the image, so the icon is layered on top of the thumbnail.
                    if (kind == MediaKind.VIDEO) {
                        Icon(
                            Icons.Default.PlayCircle,
                            contentDescription = "Video",
                            modifier = Modifier.size(36.dp),
                            tint = Color.White,
                        )
                    }
                }
                else -> Column(
                    modifier = Modifier.padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Chosen from the entry string, not from kind, so an entry that isAudio
                    // reports true for shows a microphone whatever its kind.
                    Icon(
                        if (MediaStorage.isAudio(entry)) Icons.Default.Mic else Icons.Default.InsertDriveFile,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // For example, an extension of "mp3" becomes "MP3"; an empty extension shows
                    // the fixed fallback label instead.
                    val ext = MediaStorage.extension(entry).uppercase().ifEmpty { "DOSYA" }
                    Text(ext, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // Long names are cut to two lines with an ellipsis so the tile keeps its size.
                    Text(
                        MediaStorage.displayName(entry),
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
