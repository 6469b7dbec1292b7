/*
 * Renders a feed post from its JSON: a header with author, age and visibility, then the shared
 * record, the caption, a route preview and the action buttons. postTitle supplies the title both
 * for the card and for the thread that FeedTabOpenThreadAction opens. FeedTabRemoveAction only
 * drops the post from the in-memory list. Missing fields are read with opt* calls and fall back to
 * "?", 0 or NaN, which the card checks before showing anything.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/*
 * Akıştaki gönderi (post) nesnesinden okunan alanlar: `id`, `author` (kullanıcı), `createdAt` (ms),
 * `kind` ("text", "note", "route", "event"), `caption`, `visibility` (0-3), `commentCount`, ve
 * paylaşılan kayıt için `ref` { `title`, `note`, `lat`, `lng` (konum bulanıksa yok), `track`
 * ([[lat,lng],…]), `distance` (m) }.
 */

/** Yorum sayfasının başlığı: paylaşılan kaydın adı, yoksa açıklamanın ilk satırı, yoksa "Gönderi". */
internal fun postTitle(p: JSONObject): String =
    p.optJSONObject("ref")?.str("title")?.takeIf { it.isNotBlank() }
        ?: p.str("caption")?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()?.take(60)
        ?: "Gönderi"

/** Akış satırındaki gönderinin yorum sayfasını açar. */
internal class FeedTabOpenThreadAction(
    private val onOpenThread: (PostThread) -> Unit, private val post: JSONObject
) : () -> Unit {
    /**
     * optString gives an empty id if the post has none.
     */
    override fun invoke() = onOpenThread(PostThread(post.optString("id"), postTitle(post)))
}

/** Gönderiyi yalnız bu akış listesinden çıkarır (sunucuya bir şey gönderilmez). */
internal class FeedTabRemoveAction(
    private val items: SnapshotStateList<Any?>, private val post: JSONObject
) : () -> Unit {
    override fun invoke() {
        // JSONObject does not override equals, so only this exact instance is removed from the
        // list.
        items.remove(post)
    }
}

/**
 * Any kind not listed, "text" included, gets the speech bubble.
 */
private fun kindIcon(kind: String) = when (kind) {
    "note" -> "📍"
    "route" -> "🥾"
    "event" -> "📅"
    else -> "💬"
}

/** Akışta tek gönderi kartı: yazar, paylaşılan kayıt, açıklama, rota önizlemesi ve yorumlar. */
@Composable
internal fun PostCard(
    post: JSONObject,
    onOpenThread: () -> Unit,
    onRemove: () -> Unit,
    onShowOnMap: (JSONObject, Double?, Double?) -> Unit,
) {
    val author = post.optJSONObject("author")
    val ref = post.optJSONObject("ref")
    // Local to this card and not saved across configuration changes; it only controls the
    // dropdown.
    var menu by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(author, 40)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A missing author or a blank display name both show "?".
                Text(
                    author?.optString("displayName")?.ifBlank { null } ?: "?",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A missing visibility counts as 3, and out-of-range values are clamped, e.g. 9
                // becomes the last index and -1 becomes 0, so the arrays are never indexed out of
                // bounds.
                val vis = post.optInt("visibility", 3).coerceIn(0, VIS_ICONS.size - 1)
                Text(
                    "${ago(post.optLong("createdAt"))} · ${VIS_ICONS[vis]} ${VIS_LABELS[vis]}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The Box anchors the dropdown to the options button.
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Seçenekler") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // The menu is closed before onRemove runs.
                    DropdownMenuItem(text = { Text("Akıştan kaldır") }, onClick = { menu = false; onRemove() })
                }
            }
        }
        // The title and meta lines appear only for posts that carry a shared record.
        if (ref != null) {
            Text(
                "${kindIcon(post.optString("kind"))} ${postTitle(post)}",
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // optDouble gives NaN for a missing distance, so only a positive distance is shown;
            // with a note as well the line reads like "3.2 km · Güzel manzara".
            val meta = listOfNotNull(
                ref.optDouble("distance").takeIf { !it.isNaN() && it > 0 }?.let { fmtDistance(it) },
                ref.str("note")?.takeIf { it.isNotBlank() },
            )
            if (meta.isNotEmpty()) {
                Text(
                    meta.joinToString(" · "),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Shown with or without a record; a blank caption is skipped.
        post.str("caption")?.takeIf { it.isNotBlank() }?.let {
            Text(it, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodyMedium)
        }
        // The preview needs at least two points; a track with one point gets no preview but still
        // enables the map button below.
        val track = ref?.optJSONArray("track")
        if (track != null && track.length() >= 2) {
            TrackPreview(
                track,
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(170.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { onOpenThread() },
            )
        }
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A missing commentCount shows 0.
            TextButton(onClick = onOpenThread) { Text("💬 ${post.optInt("commentCount")} yorum") }
            // Konum bulanıksa lat/lng gelmez; o zaman yalnız iz varsa harita düğmesi çıkar.
            val lat = ref?.optDouble("lat")?.takeIf { !it.isNaN() }
            val lng = ref?.optDouble("lng")?.takeIf { !it.isNaN() }
            // The map button appears when both coordinates are present or the track has any point;
            // lat and lng may still be null when it is tapped.
            if ((lat != null && lng != null) || (track != null && track.length() > 0)) {
                TextButton(onClick = { onShowOnMap(post, lat, lng) }) { Text("🗺️ Haritada göster") }
            }
        }
    }
}
