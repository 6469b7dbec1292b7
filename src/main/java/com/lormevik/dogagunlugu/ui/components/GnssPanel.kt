/*
 * Gathers live satellite status and NMEA dilution-of-precision values from LocationManager into a
 * Compose-observed GnssSnapshot, then draws it as a panel of signal figures, per-system counts, a
 * sky plot and a satellite list. rememberGnssSnapshot keeps its working values in locals inside a
 * DisposableEffect keyed on fine-location permission, and replaces the whole snapshot through
 * publish() whenever a status callback fires. GnssDetails reads that snapshot and hands pieces to
 * MiniStat, SatRow and SkyPlot. The small mapping functions turn constellation ids and C/N0 or DOP
 * numbers into names, colours and labels. Listeners are delivered on the main thread and removed
 * when the effect is disposed.
 */
package com.lormevik.dogagunlugu.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Keys must match the strings produced by constellationName, since GnssDetails looks descriptions
 * up by that name and falls back to an empty string.
 */
private val CONSTELLATION_INFO = mapOf(
    "GPS" to "ABD",
    "GLONASS" to "Rusya",
    "Galileo" to "Avrupa",
    "BeiDou" to "Çin",
    "QZSS" to "Japonya",
    "SBAS" to "düzeltme uyduları (EGNOS)",
    "NavIC" to "Hindistan"
)

/**
 * CONSTELLATION_IRNSS is shown as NavIC. Unknown (0) and any newer type fall into "Diğer", which
 * has no CONSTELLATION_INFO entry, so its description shows empty.
 */
private fun constellationName(type: Int): String = when (type) {
    GnssStatus.CONSTELLATION_GPS -> "GPS"
    GnssStatus.CONSTELLATION_SBAS -> "SBAS"
    GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
    GnssStatus.CONSTELLATION_QZSS -> "QZSS"
    GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
    GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
    GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
    else -> "Diğer"
}

/**
 * The result is null on the first composition, because the effect that first calls publish() only
 * runs after composition; GnssDetails shows its waiting text for that frame.
 */
@Composable
fun rememberGnssSnapshot(): GnssSnapshot? {
    val context = LocalContext.current
    var snap by remember { mutableStateOf<GnssSnapshot?>(null) }
    // Read on every recomposition, so granting permission later changes the effect key and
    // restarts registration.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Keyed only on permission: a change to the GPS setting alone does not re-run the effect, so
    // gpsOn keeps the value read when the effect started.
    DisposableEffect(granted) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsOn = false
        // Any exception leaves gpsOn false, and the panel then reports location as switched off.
        try {
            gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
        }
        // These locals outlive individual callbacks and are shared by both listeners; only
        // publish() copies them into observable state.
        var started = false
        var ttff: Int? = null
        var pdop: Float? = null
        var hdop: Float? = null
        var vdop: Float? = null
        var sats: List<GnssSat> = emptyList()

        // Builds a new snapshot each time instead of mutating, so Compose sees a changed value and
        // recomposes; the timestamp marks when it was built.
        fun publish() {
            snap = GnssSnapshot(gpsOn, started, sats, ttff, pdop, hdop, vdop, System.currentTimeMillis())
        }

        // Publishes the starting state so the UI can tell "GPS off" from "starting" before any
        // callback arrives, and even when permission is missing.
        publish()

        val callback = object : GnssStatus.Callback() {
            override fun onStarted() {
                started = true
                publish()
            }

            override fun onFirstFix(ttffMillis: Int) {
                ttff = ttffMillis
                publish()
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // The list is rebuilt from scratch on each update, so satellites that drop out
                // disappear. The carrier value is converted from Hz to MHz and stays null below
                // Android O or when the receiver reports none.
                sats = (0 until status.satelliteCount).map { i ->
                    GnssSat(
                        constellation = constellationName(status.getConstellationType(i)),
                        svid = status.getSvid(i),
                        cn0 = status.getCn0DbHz(i),
                        elevation = status.getElevationDegrees(i),
                        azimuth = status.getAzimuthDegrees(i),
                        used = status.usedInFix(i),
                        carrierMhz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && status.hasCarrierFrequencyHz(i))
                            status.getCarrierFrequencyHz(i) / 1_000_000f else null
                    )
                }
                // Also marks the session started here, so satellite updates that arrive without a
                // prior onStarted call still count as a running session.
                started = true
                publish()
            }
        }

        // GSA cümlesinin 15-17. alanları PDOP, HDOP ve VDOP değerleridir
        val nmea = OnNmeaMessageListener { message, _ ->
            try {
                // Characters 3 to 5 hold the sentence type after the dollar sign and two-letter
                // talker, so both "$GPGSA" and "$GNGSA" match.
                if (message.length > 6 && message.substring(3, 6) == "GSA") {
                    // The checksum after '*' is cut off first so the last field parses as a plain
                    // number. Fields that fail to parse keep the previous DOP value instead of
                    // clearing it.
                    val p = message.substringBefore('*').split(',')
                    // This listener never calls publish(); new DOP values reach the snapshot on
                    // the next status callback.
                    if (p.size >= 18) {
                        p[15].toFloatOrNull()?.let { pdop = it }
                        p[16].toFloatOrNull()?.let { hdop = it }
                        p[17].toFloatOrNull()?.let { vdop = it }
                    }
                }
            } catch (e: Exception) {
            }
        }

        // Without permission nothing is registered, and the snapshot stays at gpsOn with started
        // false and no satellites.
        if (granted) {
            try {
                // Android R and later take the executor overloads; older versions use the Handler
                // overloads. Both deliver callbacks on the main thread, where writing Compose
                // state is expected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lm.registerGnssStatusCallback(ContextCompat.getMainExecutor(context), callback)
                    lm.addNmeaListener(ContextCompat.getMainExecutor(context), nmea)
                } else {
                    lm.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
                    lm.addNmeaListener(nmea, Handler(Looper.getMainLooper()))
                }
            } catch (e: Exception) {
            }
        }

        // Removes the same callback and listener objects that were registered, so a restarted
        // effect never leaves an older pair attached.
        onDispose {
            try {
                lm.unregisterGnssStatusCallback(callback)
                lm.removeNmeaListener(nmea)
            } catch (e: Exception) {
            }
        }
    }
    return snap
}

/**
 * Zero or negative C/N0 is grey, which MiniStat also gets when no signal value exists and 0f is
 * passed.
 */
private fun cn0Color(cn0: Float): Color = when {
    cn0 >= 35f -> Color(0xFF2E7D32)
    cn0 >= 25f -> Color(0xFFF9A825)
    cn0 > 0f   -> Color(0xFFE65100)
    else       -> Color(0xFF9E9E9E)
}

/**
 * These bands differ from cn0Color: a 30 dB-Hz value reads "İyi" here and is coloured by the 25
 * dB-Hz band there.
 */
private fun signalLabel(cn0: Float?): String = when {
    cn0 == null -> "—"
    cn0 >= 35f  -> "Çok iyi"
    cn0 >= 28f  -> "İyi"
    cn0 >= 22f  -> "Zayıf (ağaç, bina, vadi)"
    else        -> "Çok zayıf"
}

/**
 * Upper bounds are inclusive, so an HDOP of exactly 2.0 gives "çok iyi" and 2.1 gives "iyi".
 */
private fun dopLabel(h: Float): String = when {
    h <= 1f -> "mükemmel"
    h <= 2f -> "çok iyi"
    h <= 5f -> "iyi"
    h <= 10f -> "orta"
    else -> "zayıf"
}

@Composable
fun GnssDetails(s: GnssSnapshot?) {
    // Remembered outside the null check, so the expand state survives across new snapshots.
    var showAll by remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The early return runs before the Column, so nothing else is drawn until a snapshot exists.
    if (s == null) { Text("Uydu bilgisi bekleniyor…", color = muted); return }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (!s.gpsEnabled) {
            Text("Telefonun konum (GPS) ayarı kapalı. Uydular görünmez.", color = MaterialTheme.colorScheme.error)
        } else if (s.sats.isEmpty()) {
            Text(
                if (s.started) "GPS açık, uydular aranıyor… Açık gökyüzü altında 30 sn – 2 dk sürebilir. Binalar ve araç içi uyduları engeller."
                else "GPS başlatılıyor…", color = muted
            )
        } else {
            // ---- sinyal kalitesi özeti ----
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MiniStat("Kullanılan / görünen", "${s.used} / ${s.visible}", Modifier.weight(1f))
                // Prefers the mean of satellites used in the fix and falls back to the best-four
                // figure; the label on the next stat follows the same choice.
                val q = s.avgUsedCn0 ?: s.bestFourCn0
                MiniStat(
                    if (s.avgUsedCn0 != null) "Sinyal (kullanılan)" else "Sinyal (en iyi 4)",
                    q?.let { "${it.roundToInt()} dB-Hz" } ?: "—",
                    Modifier.weight(1f),
                    cn0Color(q ?: 0f)
                )
            }
            Text("Sinyal kalitesi: " + signalLabel(s.avgUsedCn0 ?: s.bestFourCn0),
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MiniStat("HDOP (yatay)",
                    s.hdop?.let { "${"%.1f".format(Locale.US, it)} · ${dopLabel(it)}" } ?: "—",
                    Modifier.weight(1f))
                MiniStat("VDOP / PDOP",
                    listOfNotNull(s.vdop, s.pdop).joinToString(" / ") { "%.1f".format(Locale.US, it) }.ifEmpty { "—" },
                    Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MiniStat("İlk kilitlenme (TTFF)",
                    s.ttffMs?.let {
                        // Under a minute the value is rounded, so 45600 ms shows "46 sn". From
                        // 60000 ms on it uses integer division: 75400 ms gives "1 dk 15 sn".
                        if (it < 60000) "${(it / 1000f).roundToInt()} sn" else "${it / 60000} dk ${(it % 60000) / 1000} sn"
                    } ?: "bu oturumda yok",
                    Modifier.weight(1f))
                MiniStat("Çift frekans (L5/E5a)", if (s.dualFrequency) "Var ✓" else "Görülmedi", Modifier.weight(1f))
            }

            // ---- sistem dağılımı ----
            Text("Uydu sistemleri", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Systems with the most visible satellites come first.
            val groups = s.sats.groupBy { it.constellation }.toList().sortedByDescending { it.second.size }
            for ((sys, list) in groups) {
                val usedN = list.count { it.used }
                // Non-positive C/N0 readings are left out of the mean; a system whose readings are
                // all zero shows no dB figure.
                val avg = list.map { it.cn0 }.filter { it > 0 }.let { if (it.isEmpty()) null else it.average().roundToInt() }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(sys, modifier = Modifier.width(80.dp), fontWeight = FontWeight.SemiBold)
                    Text(CONSTELLATION_INFO[sys] ?: "", modifier = Modifier.weight(1f), color = muted,
                        style = MaterialTheme.typography.bodySmall)
                    Text("$usedN / ${list.size}${avg?.let { " · $it dB" } ?: ""}",
                        fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
            }

            // ---- gökyüzü haritası ----
            Text("Gökyüzü haritası (kuzey yukarıda)", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall)
            // Only reached when at least one satellite is listed, so the plot is never drawn
            // empty.
            SkyPlot(s.sats)
            Text("Dolu nokta: konumda kullanılıyor • Halka: görünüyor ama kullanılmıyor • Merkez: tam tepe, dış çember: ufuk",
                color = muted, style = MaterialTheme.typography.bodySmall)

            // ---- uydu listesi ----
            Text("Uydu sinyalleri", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Satellites in the fix come first, and within each group the strongest signal leads.
            val sorted = s.sats.sortedWith(compareByDescending<GnssSat> { it.used }.thenByDescending { it.cn0 })
            // The collapsed view shows the first 12 of that order; the toggle only appears when
            // there are more than 12.
            val shown = if (showAll) sorted else sorted.take(12)
            for (sat in shown) SatRow(sat)
            if (sorted.size > 12) {
                TextButton(onClick = { showAll = !showAll }) {
                    Text(if (showAll) "Daha az göster" else "Tümünü göster (${sorted.size})")
                }
            }
            Text("dB-Hz: uydu sinyalinin gücü. 35+ çok iyi, 25–35 iyi, 25 altı zayıf. HDOP: uyduların gökyüzüne dağılımı; küçük olması iyidir (2'nin altı çok iyi). Doğrulukta ağaç örtüsü, vadi ve bina en büyük etkendir; telefonu göğüs hizasında, ekran yukarı tutmak sinyali artırır.",
                color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurface) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun SatRow(sat: GnssSat) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The first three letters of the system name plus the satellite id, e.g. "Gal 12"; bold
        // marks satellites used in the fix.
        val tag = sat.constellation.take(3) + " " + sat.svid
        Text(tag, modifier = Modifier.width(78.dp),
            fontWeight = if (sat.used) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        Box(modifier = Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest), contentAlignment = Alignment.TopStart) {
            // Scaled against 50 dB-Hz, so 40 fills 0.8 of the bar; the lower clamp keeps a sliver
            // visible for zero, and stronger signals cap at full.
            val frac = (sat.cn0 / 50f).coerceIn(0.02f, 1f)
            Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(frac)
                .background(cn0Color(sat.cn0).copy(alpha = if (sat.used) 1f else 0.45f)))
        }
        Spacer(Modifier.width(6.dp))
        // Padding to two characters keeps single-digit values aligned in the monospace column.
        val cn0Text = sat.cn0.roundToInt().toString().padStart(2, ' ')
        Text(
            "$cn0Text · ${sat.elevation.roundToInt()}°${if (sat.used) " ✓" else ""}${
                if ((sat.carrierMhz ?: 9999f) < 1200f) " L5" else ""
            }",
            modifier = Modifier.width(96.dp), fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun SkyPlot(sats: List<GnssSat>) {
    val ring = MaterialTheme.colorScheme.outline
    val face = MaterialTheme.colorScheme.surfaceContainerHigh
    Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize().padding(14.dp)) {
            // The radius fits the smaller side after the 14 dp padding that leaves room for the
            // direction letters.
            val r = min(size.width, size.height) / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            // çember zemini hafif dolgu
            drawCircle(color = face, radius = r, center = c)
            for (elev in listOf(0f, 30f, 60f)) {
                // The radius shrinks linearly with elevation: 0° is the full radius, 30° is two
                // thirds, 60° is one third, and 90° would be the centre.
                drawCircle(ring.copy(alpha = 0.5f), r * (90f - elev) / 90f, c, style = Stroke(1.dp.toPx()))
            }
            drawLine(ring.copy(alpha = 0.4f), Offset(c.x, c.y - r), Offset(c.x, c.y + r), 1.dp.toPx())
            drawLine(ring.copy(alpha = 0.4f), Offset(c.x - r, c.y), Offset(c.x + r, c.y), 1.dp.toPx())
            for (sat in sats) {
                // Satellites below the horizon are skipped; higher than 90° is clamped to the
                // centre.
                if (sat.elevation < 0f) continue
                val dist = r * (90f - sat.elevation.coerceIn(0f, 90f)) / 90f
                // Subtracting 90° turns compass azimuth into screen angle: azimuth 0 gives cos 0
                // and sin -1, a point straight up, and azimuth 90 points right, matching the
                // labels placed at the top and end.
                val a = Math.toRadians(sat.azimuth.toDouble() - 90.0)
                val p = Offset(c.x + (dist * cos(a)).toFloat(), c.y + (dist * sin(a)).toFloat())
                val col = cn0Color(sat.cn0)
                if (sat.used) {
                    drawCircle(col, 6.dp.toPx(), p)                // dolgu: konumda kullanılan
                } else {
                    drawCircle(col, 5.dp.toPx(), p, style = Stroke(2.dp.toPx()))   // halka: görünür ama kullanılmıyor
                }
            }
        }
        Text("K", modifier = Modifier.align(Alignment.TopCenter), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium)
        Text("G", modifier = Modifier.align(Alignment.BottomCenter), style = MaterialTheme.typography.labelMedium)
        Text("B", modifier = Modifier.align(Alignment.CenterStart), style = MaterialTheme.typography.labelMedium)
        Text("D", modifier = Modifier.align(Alignment.CenterEnd), style = MaterialTheme.typography.labelMedium)
    }
}
