/*
 * Holds ready-made composable lambdas for the offline maps page: the place search placeholder, the
 * contents of the delete, download-visible-area, show-on-map and cancel buttons, and a card saying
 * which map layers work without internet. Each lambda is a val in a singleton object, so the same
 * instance is returned on every read rather than a new one per composition. The button contents
 * are RowScope extensions, so they go in a button's row content slot. The info card reads
 * MapStyleOption entries each time it composes, so its two layer lists follow that enum.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.ui.map.MapStyleOption

/**
 * Internal compose cache storage for OfflinePage's lambdas
 */
internal object `ComposableSingletons$OfflinePageKt` {
  // Placeholder of the place search field
  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Yer ara (örn. Demirköy)",
    )
  }

  // Content of the delete button
  internal val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(size = 18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
    Spacer(modifier = Modifier.width(width = 4.dp))
    Text(
      text = "Sil",
      color = MaterialTheme.colorScheme.error,
    )
  }

  // Content of the button that downloads the visible area
  internal val downloadVisibleAreaButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Crop,
        contentDescription = null,
        modifier = Modifier.size(size = 18.dp),
    )
    Spacer(modifier = Modifier.width(width = 8.dp))
    Text(text = "Ekranda görünen alanı indir")
  }

  // Card explaining which map layers work offline
  internal val offlineLayersInfo: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(all = 14.dp),
        verticalArrangement = Arrangement.spacedBy(space = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Text(
          text = "Hangi katmanlar internetsiz çalışır?",
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleSmall,
      )
      // Keeps the entries whose offlineCapable is true and joins their titles with ", ". For
      // example, capable entries titled A and B give "✓ Çevrimdışı: A, B"; if no entry is capable,
      // only the prefix is shown.
      Text(
          text = "✓ Çevrimdışı: " + MapStyleOption.entries.filter {
        it.offlineCapable
      }.joinToString(
          separator = ", ",
      ){
        it.title
      },
          style = MaterialTheme.typography.bodySmall,
      )
      Text(
          text = "✗ İnternet gerekir: " + MapStyleOption.entries.filter {
        // This predicate is the exact negation of the one above, so each MapStyleOption entry
        // lands in exactly one of the two lists.
        !it.offlineCapable
      }.joinToString(
          separator = ", ",
      ){
        // The trailing fixed item is appended after the joined titles whatever the filter returns,
        // because it is not a MapStyleOption entry.
        it.title
      } + ", Yürüyüş parkurları",
          style = MaterialTheme.typography.bodySmall,
      )
      // This paragraph is fixed text drawn in the muted onSurfaceVariant colour and does not read
      // MapStyleOption. If a layer's offline capability changes, this text must be edited by hand
      // to match.
      Text(
          text = "Uydu, hibrit ve topoğrafik haritalar resim karolarıdır; sağlayıcıların kullanım koşulları toplu indirmeye izin vermediği için yalnızca internet varken görünür (bir kez bakılan yerler kısa süre önbellekte kalabilir). İndirilen bölge, indirildiği vektör katmanda internetsiz görünür; GPS, rota kaydı ve notlar her zaman internetsiz çalışır.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  // Content of the "show on map" button
  internal val showOnMapButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Map,
        contentDescription = null,
        modifier = Modifier.size(size = 18.dp),
    )
    Spacer(modifier = Modifier.width(width = 6.dp))
    Text(text = "Haritada göster")
  }

  // Content of the cancel button
  internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "İptal")
  }
}
