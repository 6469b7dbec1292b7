/*
 * Provides the map's area drawing and measuring UI. draftReadout turns the draft points into a
 * readout string. AreaDraftBar shows that readout with mode-specific text and undo, close and save
 * buttons over the map. AreaDialog collects a name, a color from AREA_COLORS and an alert mode.
 * None of these functions hold the draft themselves: the caller owns the points, the line/polygon
 * flag and the saved values, and gets every user choice back only through callbacks. The dialog's
 * Save hands back the trimmed name and is disabled while the name is blank.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.AREA_ALERT_ENTER
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.AREA_ALERT_NONE
import com.lormevik.dogagunlugu.ui.components.DrawMode
import com.lormevik.dogagunlugu.ui.components.areaAlertTitle
import com.lormevik.dogagunlugu.utils.AreaMath
import com.lormevik.dogagunlugu.utils.Geo
import org.maplibre.android.geometry.LatLng

/** Alan renkleri (ARGB) ve adları; ilki yeni alanın rengidir. */
internal val AREA_COLORS = listOf(
    0xFF2E7D32.toInt() to "Yeşil", 0xFF1565C0.toInt() to "Mavi", 0xFFC62828.toInt() to "Kırmızı",
    0xFFEF6C00.toInt() to "Turuncu", 0xFF6A1B9A.toInt() to "Mor", 0xFF5D4037.toInt() to "Kahverengi",
)

/**
 * Taslağın ölçüsü: açık çizgide uzunluk, kapalı şekilde (üç nokta ve üstü) alan ve çevre.
 * İki noktadan azında null.
 */
internal fun draftReadout(points: List<LatLng>, closed: Boolean): String? {
    // Converts each LatLng to a (latitude, longitude) pair, the form AreaMath takes.
    val poly = points.map { it.latitude to it.longitude }
    // Branches by point count. A closed shape with 3 or more points gets area and perimeter. A
    // closed shape with only 2 points falls through to the length branch. Any shape with 0 or 1
    // points gets null, so callers print nothing.
    return when {
        // For a closed shape, the perimeter is computed with AreaMath's default closure, while the
        // length branch below passes closed = false.
        closed && poly.size >= 3 -> "Alan: ${AreaMath.formatArea(AreaMath.area(poly))} • " +
            "Çevre: ${Geo.formatDistance(AreaMath.perimeter(poly).toFloat())}"
        // Geo.formatDistance takes a Float, so the Double from AreaMath is narrowed before
        // formatting.
        poly.size >= 2 -> "Uzunluk: ${Geo.formatDistance(AreaMath.perimeter(poly, closed = false).toFloat())}"
        else -> null
    }
}

/**
 * Çizim ve ölçüm sırasında haritanın üstündeki kart: kipin adı, ne yapılacağı, ölçü ve tuşlar.
 * Ölçümde çizgi/çokgen seçilir; alan çiziminde en az üç noktayla "Kaydet" açılır.
 */
@Composable
internal fun AreaDraftBar(
    mode: DrawMode,
    points: List<LatLng>,
    polygon: Boolean,
    onPolygon: (Boolean) -> Unit,
    onUndo: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Measuring is the only mode that offers the line/polygon choice, and the only one without a
    // Save button.
    val measuring = mode == DrawMode.MEASURE
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(
                when (mode) {
                    DrawMode.AREA_PEN -> "🖊️ Alan çiz (kalemle)"
                    DrawMode.AREA_POINTS -> "📐 Alan çiz (nokta nokta)"
                    else -> "📏 Mesafe / alan ölç"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                when (mode) {
                    DrawMode.AREA_PEN -> "Parmağınla alanın sınırını çiz"
                    DrawMode.AREA_POINTS -> "Köşelere sırayla dokun"
                    else -> "Ölçmek için haritada noktalara dokun"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // Both area-drawing modes always measure a closed shape; measure mode does so only
            // when the polygon chip is picked. So while drawing an area, two points show a length,
            // and the third switches the readout to area and perimeter.
            draftReadout(points, closed = !measuring || polygon)?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
            }
            // The chips report the choice through onPolygon; the polygon value shown here comes
            // back from the caller.
            if (measuring) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !polygon, onClick = { onPolygon(false) }, label = { Text("Çizgi") })
                    FilterChip(selected = polygon, onClick = { onPolygon(true) }, label = { Text("Çokgen") })
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Undo is enabled only when there is a point to remove.
                TextButton(onClick = onUndo, enabled = points.isNotEmpty()) { Text("Geri al") }
                // In measure mode the button is labelled Close ("Kapat"); in the drawing modes it
                // is labelled Cancel ("İptal"). The same onClose callback is used for both.
                TextButton(onClick = onClose) { Text(if (measuring) "Kapat" else "İptal") }
                // Save needs at least 3 points, the same count at which draftReadout first reports
                // an area.
                if (!measuring) TextButton(onClick = onSave, enabled = points.size >= 3) { Text("Kaydet") }
            }
        }
    }
}

/**
 * Alanı kaydetme / düzenleme penceresi: ad, renk ve uyarı kipi (yok, dışına çıkınca, içine
 * girince). Boş ad kaydedilmez.
 */
@Composable
internal fun AreaDialog(
    title: String,
    name: String,
    color: Int,
    alertMode: Int,
    readout: String?,
    onSave: (name: String, color: Int, alertMode: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The three fields are seeded from the arguments only once, because remember has no keys. If
    // the caller passes a different name, color or alert mode while the dialog is open, the fields
    // are not reset.
    var n by remember { mutableStateOf(name) }
    var c by remember { mutableIntStateOf(color) }
    var m by remember { mutableIntStateOf(alertMode) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (readout != null) Text(readout, style = MaterialTheme.typography.bodySmall)
                // The confirm button below sends the trimmed name, and it is disabled while the
                // name is blank. A name made only of spaces therefore cannot be saved.
                OutlinedTextField(value = n, onValueChange = { n = it }, label = { Text("Alan adı") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each swatch gets a 3 dp ring when its ARGB value equals the current color,
                    // and its color name becomes the accessibility description. If the starting
                    // color is not in AREA_COLORS, no swatch shows a ring until one is tapped.
                    AREA_COLORS.forEach { (argb, label) ->
                        Box(
                            Modifier.size(28.dp)
                                .background(Color(argb), CircleShape)
                                .border(if (c == argb) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                .clickable { c = argb }
                                .semantics { contentDescription = label }
                        )
                    }
                }
                // The three alert modes are listed in this fixed order. Each whole row is
                // selectable, so tapping the text also picks that mode.
                listOf(AREA_ALERT_NONE, AREA_ALERT_EXIT, AREA_ALERT_ENTER).forEach { mode ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = m == mode, onClick = { m = mode }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the RadioButton does not handle taps itself; the
                        // row's selectable modifier is the only click handler.
                        RadioButton(selected = m == mode, onClick = null)
                        Text(areaAlertTitle(mode), Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(n.trim(), c, m) }, enabled = n.isNotBlank()) { Text("Kaydet") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Vazgeç") } },
    )
}
