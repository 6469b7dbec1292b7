/*
 * Adds one clickable row per marker to a lazy list, each followed by a divider. Each row shows the
 * marker's icon text in a circle, its title, an optional note line, one metadata line and a
 * trailing attachment count. Distance and route names come from the caller's lambda and map, so
 * the row does no other lookup.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.mediaList
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.Weather
import kotlin.math.roundToInt

internal fun LazyListScope.notesListItemContent(
    items: List<MarkerEntity>,
    onOpen: (MarkerEntity) -> Unit,
    distanceFromMe: (MarkerEntity) -> Float?,
    routesById: Map<Int, RouteEntity>,
) {
    // Each marker becomes one lazy item holding both its row and its divider.
    items(items) { m ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(m) }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // iconType is drawn as plain text inside the circle, not as an image.
                Text(m.iconType, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes this column take all remaining width, so the attachment count stays
            // at the right edge and long text is ellipsized.
            Column(Modifier.weight(1f)) {
                Text(
                    m.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // Notes that are empty or only whitespace get no line, which makes the row one
                // line shorter.
                if (m.note.isNotBlank()) {
                    Text(
                        m.note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Pieces are added in a fixed order and absent ones are skipped. The date is
                // always added, so the list is never empty. For weather with temp 17.6 the entry
                // is the emoji plus " 18°", and with a null temp it is the emoji alone.
                val meta = buildList {
                    add(Geo.formatDateShort(m.timestamp))
                    Weather.decode(m.weatherJson)?.let { w ->
                        add("${w.emoji}${w.temp?.let { " ${it.roundToInt()}°" } ?: ""}")
                    }
                    // The author entry appears whenever authorId is set, even if authorName is
                    // null, in which case only the icon is shown.
                    if (m.authorId != null) add("👤 ${m.authorName ?: ""}")
                    if (m.proximityAlert) add("🔔")
                    // A null from the caller's lambda leaves distance out.
                    val d = distanceFromMe(m)
                    if (d != null) add(Geo.formatDistance(d))
                    // The route name is shown only if routeId is set and that id is present in
                    // routesById.
                    m.routeId?.let { rid -> routesById[rid]?.let { r -> add("🛤️ ${r.name}") } }
                }
                Text(
                    meta.joinToString("  •  "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // A count of zero hides the attachment icon and number entirely.
            val mediaCount = m.mediaList().size
            if (mediaCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.AttachFile,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "$mediaCount",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        // 76dp is 20dp row padding plus the 44dp circle plus the 12dp spacer, so the divider
        // starts under the text column.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
