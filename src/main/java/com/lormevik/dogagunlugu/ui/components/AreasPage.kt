/*
 * Lists the user's drawn areas as cards on a full-screen page and turns an area's alert-mode code
 * into a readable label. AreasPage counts how many areas carry an alert, works out each card's
 * size with AreaMath from the area's stored coordinates, and passes the tapped AreaEntity back
 * through one of four callbacks. The page changes no data itself; editing, showing, sharing and
 * deleting all happen in the caller.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.AREA_ALERT_ENTER
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.latLngs
import com.lormevik.dogagunlugu.utils.AreaMath

/** Bir alanın uyarı kipinin adı (AREA_ALERT_*). */
fun areaAlertTitle(mode: Int): String = when (mode) {
    // Any code other than the two AREA_ALERT_* constants, including 0, reads as no alert.
    AREA_ALERT_EXIT -> "Dışına çıkınca uyar"
    AREA_ALERT_ENTER -> "İçine girince uyar"
    else -> "Uyarı yok"
}

/**
 * "Alanlarım / alan bekçisi": çizili alanlar; her satırda düzenleme (ad, renk, uyarı kipi),
 * haritada gösterme, .doga olarak paylaşma ve silme. Alan bekçisi uyarılı alanları rota kaydı
 * sürerken denetler.
 */
@Composable
fun AreasPage(
    areas: List<AreaEntity>,
    onEdit: (AreaEntity) -> Unit,
    onShow: (AreaEntity) -> Unit,
    onShare: (AreaEntity) -> Unit,
    onDelete: (AreaEntity) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Any nonzero alertMode counts as watched. The same test adds the shield to a card's name
    // below.
    val watched = areas.count { it.alertMode != 0 }
    // The subtitle uses the raw list size and the watched count; for example, 5 areas with 2
    // alerting read "5 alan • 2 uyarılı".
    FullScreenPage(title = "Alanlarım", subtitle = "${areas.size} alan • $watched uyarılı", onBack = onBack, onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "🛡️ Alan bekçisi: rota kaydı sürerken uyarılı bir alanın dışına çıkınca ya da içine girince " +
                    "titreşim, bildirim ve (ayarlardaysa) alarm.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // The empty hint sits above an empty LazyColumn rather than replacing it, so the
            // layout is the same once the first area arrives.
            if (areas.isEmpty()) {
                Text(
                    "Henüz alan yok. 🧰 Araçlar › Alan çiz ile haritada bir alan oluştur.",
                    modifier = Modifier.padding(16.dp),
                )
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cards are keyed by area id, so Compose keeps each card with its area when the
                // list reorders or one is deleted. Ids must be unique within the list.
                items(areas, key = { it.id }) { a ->
                    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                        Row(Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The stored color Int goes to Color(Int), which reads it as an ARGB
                            // value.
                            Box(Modifier.size(16.dp).background(Color(a.color), CircleShape))
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text((if (a.alertMode != 0) "🛡️ " else "") + a.name, style = MaterialTheme.typography.titleMedium)
                                // The size line is recomputed from latLngs() each time the card
                                // composes. It is joined to the alert label, e.g. "<area> • Dışına
                                // çıkınca uyar".
                                Text(
                                    AreaMath.formatArea(AreaMath.area(a.latLngs())) + " • " + areaAlertTitle(a.alertMode),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // The action row is right-aligned in the order show, edit, share, delete.
                        // Each button only calls the matching callback with this area.
                        Row(Modifier.fillMaxWidth().padding(end = 4.dp), horizontalArrangement = Arrangement.End) {
                            IconButton(onClick = { onShow(a) }) { Icon(Icons.Default.Place, contentDescription = "Haritada göster") }
                            IconButton(onClick = { onEdit(a) }) { Icon(Icons.Default.Edit, contentDescription = "Düzenle") }
                            IconButton(onClick = { onShare(a) }) { Icon(Icons.Default.Share, contentDescription = "Paylaş") }
                            IconButton(onClick = { onDelete(a) }) { Icon(Icons.Default.Delete, contentDescription = "Sil") }
                        }
                    }
                }
            }
        }
    }
}
