/*
 * Shared helpers for the cloud screens. It provides null-tolerant readers over org.json values,
 * Turkish-locale formatters for dates, relative times, distances and durations, and a few Compose
 * pieces: an avatar, a canvas route preview, an account prompt and an empty-state block. The
 * formatters all format with TR, and ago falls back to fmtDate for older timestamps. TrackPreview
 * expects a JSONArray of [lat, lng] arrays and fits them into its canvas.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** Türkçe biçimleyiciler ve yeniden kullanılan parçalar. */

internal val TR = Locale("tr", "TR")

/**
 * Both lists have four entries in matching order, so a label and the icon at the same index belong
 * together.
 */
internal val VIS_LABELS = listOf("Sadece ben", "Belirli arkadaşlar", "Arkadaşlar", "Herkese açık")
internal val VIS_ICONS = listOf("🔒", "👤", "👥", "🌍")

internal val EVENT_STATUS = listOf("Taslak", "Hazırlık", "Devam ediyor", "Tamamlandı", "İptal")

/**
 * A null array yields an empty list, and entries that are not objects are dropped, so the result
 * can be shorter than length().
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A missing key or a JSON null returns Kotlin null, which optString and optLong alone cannot
 * signal.
 */
internal fun JSONObject.str(k: String) = if (has(k) && !isNull(k)) optString(k) else null
internal fun JSONObject.lng(k: String) = if (has(k) && !isNull(k)) optLong(k) else null

/**
 * A new SimpleDateFormat is built on each call, so callers share no formatter instance.
 */
internal fun fmtDate(ms: Long, withTime: Boolean = true): String =
    SimpleDateFormat(if (withTime) "d MMM yyyy HH:mm" else "d MMM yyyy", TR).format(Date(ms))

internal fun fmtTime(ms: Long): String = SimpleDateFormat("HH:mm", TR).format(Date(ms))

/**
 * Future timestamps clamp to 0 seconds and show "az önce". For example, 7200 s gives "2 sa önce".
 * From 604800 s (seven days) on, the result is a date without a time.
 */
internal fun ago(ms: Long): String {
    val s = ((System.currentTimeMillis() - ms) / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "az önce"
        s < 3600 -> "${s / 60} dk önce"
        s < 86400 -> "${s / 3600} sa önce"
        s < 604800 -> "${s / 86400} gün önce"
        else -> fmtDate(ms, withTime = false)
    }
}

/**
 * 850.9 gives "850 m" because toInt truncates, 1234.5 gives "1,23 km", and 12345 gives "12,3 km",
 * since the TR locale uses a comma as the decimal separator.
 */
internal fun fmtDistance(m: Double): String =
    if (m >= 1000) String.format(TR, if (m >= 10000) "%.1f km" else "%.2f km", m / 1000)
    else "${m.toInt()} m"

/**
 * Null, zero or negative input gives "-". For example, 5,400,000 ms is 90 min and gives "1 sa 30
 * dk". A positive value under one minute gives "0 dk".
 */
internal fun fmtDuration(ms: Long?): String {
    if (ms == null || ms <= 0) return "-"
    val min = ms / 60000
    return if (min >= 60) "${min / 60} sa ${min % 60} dk" else "$min dk"
}

/** Baş harf rozetli kullanıcı avatarı; adres varsa resim AsyncImage ile yüklenir. */
@Composable
internal fun UserAvatar(user: JSONObject?, size: Int = 40) {
    // A missing, blank or null user shows "?" both as the initial and as the image description.
    val name = user?.optString("displayName")?.ifBlank { "?" } ?: "?"
    val url = user?.str("avatarUrl")
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // When avatarUrl is present, the image takes the place of the initial letter.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // uppercase(TR) applies Turkish casing rules to the first character, so "i" becomes
            // "İ".
            Text(
                name.take(1).uppercase(TR),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}


/**
 * Basit, görsel rota önizlemesi: noktalar koordinat oranında dekoratif
 * çizgili tuval üzerine çizilir (harita yok).
 */
@Composable
internal fun TrackPreview(
    track: JSONArray?,
    modifier: Modifier = Modifier,
    dashed: Boolean = false,
) {
    // The route line and the start marker share the primary colour, and only the end marker uses
    // tertiary.
    val line = MaterialTheme.colorScheme.primary
    val start = MaterialTheme.colorScheme.primary
    val end = MaterialTheme.colorScheme.tertiary
    val grid = MaterialTheme.colorScheme.outlineVariant
    Canvas(
        modifier
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        // Aksan ızgarası (dekoratif)
        for (i in 1..5) {
            // Five wavy lines are drawn at 1/6 through 5/6 of the height.
            val y = size.height * i / 6f
            val p = Path().apply {
                moveTo(0f, y)
                cubicTo(size.width * 0.3f, y - 14f, size.width * 0.6f, y + 14f, size.width, y - 4f)
            }
            drawPath(p, grid.copy(alpha = 0.5f), style = Stroke(width = 1.2f))
        }
        // The grid is drawn before this check, so an empty or single-point track still shows the
        // background.
        if (track == null || track.length() < 2) return@Canvas

        // The bounds start at opposite extremes so that the first point replaces them.
        var minLat = 90.0; var maxLat = -90.0; var minLng = 180.0; var maxLng = -180.0
        val pts = (0 until track.length()).mapNotNull { track.optJSONArray(it) }
            .map { it.optDouble(0) to it.optDouble(1) }
        for ((la, ln) in pts) {
            minLat = min(minLat, la); maxLat = max(maxLat, la)
            minLng = min(minLng, ln); maxLng = max(maxLng, ln)
        }
        // Boylam farkı, enlemin kosinüsüyle ölçeklenir.
        val k = cos(Math.toRadians((minLat + maxLat) / 2.0))
        // Scaling longitude by cos(mid latitude) keeps both axes in comparable units. The 1e-6
        // floor prevents division by zero when all points share a latitude or a longitude.
        val w = max((maxLng - minLng) * k, 1e-6)
        val h = max(maxLat - minLat, 1e-6)
        val pad = 28f
        // A single scale taken from the tighter axis keeps the aspect ratio. For example, with a
        // 400x200 canvas, w=0.01 and h=0.005, s=min(344/0.01, 144/0.005)=28800.
        val s = min((size.width - 2 * pad) / w, (size.height - 2 * pad) / h).toFloat()
        // This centres the route. Continuing the example, ox=(400-288)/2=56 and oy=(200-144)/2=28.
        val ox = ((size.width - s * w) / 2).toFloat()
        val oy = ((size.height - s * h) / 2).toFloat()
        // y is flipped because canvas y grows downward while latitude grows northward.
        fun ptAt(p: Pair<Double, Double>) = Offset(
            ((p.second - minLng) * k * s).toFloat() + ox,
            size.height - (((p.first - minLat) * s).toFloat() + oy),
        )
        // Points become one polyline in list order, starting with moveTo at the first point.
        val path = Path()
        pts.forEachIndexed { i, p ->
            val o = ptAt(p)
            if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
        }
        // Altında beyaz çerçeve.
        drawPath(
            path, Color.White.copy(alpha = 0.9f),
            style = Stroke(width = 10f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // This is drawn over the wider white stroke, which leaves a halo. When dashed, it uses
        // 18px dashes with 12px gaps.
        drawPath(
            path, line, style = Stroke(
                width = 5f, cap = StrokeCap.Round, join = StrokeJoin.Round,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(18f, 12f)) else null,
            ),
        )
        // Each end marker is a 9px white disc under a 6px coloured dot, drawn after the path so it
        // stays on top.
        drawCircle(Color.White, 9f, ptAt(pts.first()))
        drawCircle(start, 6f, ptAt(pts.first()))
        drawCircle(Color.White, 9f, ptAt(pts.last()))
        drawCircle(end, 6f, ptAt(pts.last()))
    }
}

/**
 * Prompt for features that need an account. The button only invokes onOpenAccount, and the caller
 * decides what happens next.
 */
@Composable
internal fun NeedAccount(
    onOpenAccount: () -> Unit,
    text: String = "Bu özellik için hesabınla giriş yapman gerekiyor. Yerel modda verilerin telefondan hiç çıkmaz.",
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("☁️", style = MaterialTheme.typography.displayMedium)
        Text(
            text,
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onOpenAccount) { Text("Hesaba Geç") }
    }
}

/**
 * Centred emoji and message, with no action, for lists that have no items.
 */
@Composable
internal fun EmptyState(emoji: String, text: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, style = MaterialTheme.typography.displaySmall)
        Text(
            text,
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
