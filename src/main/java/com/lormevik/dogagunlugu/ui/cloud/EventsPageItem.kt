/*
 * Draws one event from a list of JSON objects as a clickable card in a lazy list item. Fields are
 * read with the lenient opt* accessors, so missing keys give defaults. A click goes to an
 * EventsPageCardClick built from the event and the shared openId state. The card stacks a status
 * and owner row, the title and the date, then route, estimate and checklist lines, each shown only
 * when its data exists.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

// Etkinlik kartı: başlık/rota/checklist; tıklayınca detay.
@Composable
fun LazyItemScope.EventsPageItem(index: Int, items: List<JSONObject>, openId: MutableState<String?>) {
    val ev = items[index]
    // doneCount counts entries whose "checked" is true; a missing flag counts as not done. For
    // example, three entries with one checked give "☑ 1/3 hazır".
    val checklist = ev.optJSONArray("items").objects()
    val doneCount = checklist.count { it.optBoolean("checked") }
    // remember(ev) keeps one handler per JSONObject instance, so a new object for the same event
    // creates a new handler.
    Card(
        onClick = remember(ev) { EventsPageCardClick(ev, openId) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(ev.optInt("status"))
                Spacer(Modifier.weight(1f))
                // A missing "mine" reads as false, so an event without the flag gets the invited
                // label.
                if (!ev.optBoolean("mine")) {
                    // If there is no owner object or no displayName, the label becomes "Davetli ·
                    // " with an empty name.
                    val owner = ev.optJSONObject("owner")?.optString("displayName") ?: ""
                    Text("Davetli · $owner", style = MaterialTheme.typography.labelSmall)
                }
            }
            Text(ev.optString("title"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            val start = ev.lng("startAt")
            // A missing startAt and a null from fmtDate lead to the same fallback text.
            val dateStr = if (start != null) fmtDate(start) ?: "Tarih belirsiz" else "Tarih belirsiz"
            Text(dateStr, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            val route = ev.optJSONObject("route")
            if (route != null) {
                // A missing gain reads as NaN, and toInt() turns that into 0, so the line shows
                // "↑0 m". Fractions are cut off, so 123.7 shows as 123.
                Text(
                    "🧭 ${route.optString("name")} · ${fmtDistance(route.optDouble("distance"))} · ↑${route.optDouble("gain").toInt()} m",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val estimated = ev.lng("estimatedMs")
            if (estimated != null) {
                Text("⏱ Tahmini ${fmtDuration(estimated)}", style = MaterialTheme.typography.bodySmall)
            }
            // An empty checklist skips the line, so "0/0" never appears.
            if (checklist.isNotEmpty()) {
                Text("☑ $doneCount/${checklist.size} hazır", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
