/*
 * Draws a weather layer panel for the map that holds no state of its own: the parent passes in the
 * layer kind, day offset, hour, playback and loading flags, and gets the user's choices back
 * through callbacks. A choice shows up only after the parent passes the new value back in. The top
 * row shows a title built from kind, date and hour, plus a one-line info text. Below it are a chip
 * row for the layer kind, an hour slider limited by hourCount, and a scrollable day strip from 25
 * days back to 15 days ahead.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.ui.map.ExtraLayers
import com.lormevik.dogagunlugu.ui.map.WeatherLayerKind
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Harita üzeri hava katmanı paneli: başlık ve eylemler, katman seçimi,
 * saat kaydırıcı ve yatay gün şeridi.
 */
@Composable
fun MapWeatherPanel(
    kind: WeatherLayerKind,
    onKind: (WeatherLayerKind) -> Unit,
    dayOffset: Int,
    onDay: (Int) -> Unit,
    hour: Int,
    hourCount: Int,
    onHour: (Int) -> Unit,
    playing: Boolean,
    onPlay: () -> Unit,
    loading: Boolean,
    status: String?,
    centerText: String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tr = Locale("tr", "TR")
    // -25 … +15 gün
    val offsets = (-25..15).toList()
    // This is the index of offset 0 in offsets, since -25 sits at index 0. It must change whenever
    // the range above changes, or the strip opens on the wrong day.
    val todayIndex = 25
    // The strip starts two items before today, at index 23, so today shows with the two days
    // before it. The initial index is only used when the state is first remembered, so later
    // changes to dayOffset do not scroll the strip.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (todayIndex - 2).coerceAtLeast(0))

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.96f),
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(top = 8.dp, bottom = 10.dp)) {
            // Üst satır: katman başlığı + eylemler
            Row(
                modifier = Modifier.padding(start = 14.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The date is counted from the current moment plus dayOffset days, so -1 gives
                // yesterday and 3 gives three days ahead. It is formatted with Turkish month and
                // weekday names.
                val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
                val label = SimpleDateFormat("d MMM EEE", tr).format(Date(cal.timeInMillis))
                // Locale.US keeps the digits ASCII. For example, hour 7 becomes "  07:00", and its
                // two leading spaces separate it from the date.
                val timeLabel = String.format(Locale.US, "  %02d:00", hour)
                // A status message wins over centerText, and the layer legend is shown only when
                // both are null.
                val info = status ?: centerText ?: ExtraLayers.legend(kind)
                Column(Modifier.weight(1f)) {
                    Text(
                        "${kind.emoji} ${kind.title} • $label$timeLabel",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        info,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 2,
                    )
                }
                // The spinner sits between the title and the buttons only while loading is true.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                // The icon and its description follow playing. Whether a click starts or stops
                // playback is up to the parent's onPlay.
                IconButton(onClick = onPlay) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "Durdur" else "Saatleri oynat",
                    )
                }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Kapat") }
            }
            // Katman seçimi
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is shown for each WeatherLayerKind entry, and the chip whose value
                // equals kind is marked selected.
                items(WeatherLayerKind.entries) { k ->
                    FilterChip(
                        selected = k == kind,
                        onClick = { onKind(k) },
                        label = { Text("${k.emoji} ${k.title}") },
                    )
                }
            }
            // Saat kaydırıcı
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("00", style = MaterialTheme.typography.labelSmall)
                // The slider has hourCount positions, because steps = hourCount - 2; with 24 hours
                // that gives 22 steps and values 0 to 23. The upper bound is at least 1 so the
                // range is never empty. onValueChange truncates the float and clamps it to
                // hourCount - 1, so with hourCount 1 the hour stays 0.
                Slider(
                    value = hour.toFloat(),
                    onValueChange = { onHour(it.toInt().coerceIn(0, (hourCount - 1).coerceAtLeast(0))) },
                    valueRange = 0f..(hourCount - 1).coerceAtLeast(1).toFloat(),
                    steps = (hourCount - 2).coerceAtLeast(0),
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                )
                Text("23", style = MaterialTheme.typography.labelSmall)
            }
            // Gün şeridi
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(offsets) { off ->
                    val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, off) }
                    // Offsets 0, -1 and 1 get the words for today, yesterday and tomorrow. Other
                    // days get the short Turkish weekday name with its first letter upper-cased.
                    val dayName = when (off) {
                        0 -> "Bugün"
                        -1 -> "Dün"
                        1 -> "Yarın"
                        else -> SimpleDateFormat("EEE", tr).format(Date(cal.timeInMillis)).replaceFirstChar { it.uppercase() }
                    }
                    // The second line of the chip shows the day number and the short month, for
                    // example "5 Oca".
                    val dayNum = SimpleDateFormat("d MMM", tr).format(Date(cal.timeInMillis))
                    // A chip is selected only when its offset equals dayOffset, so a dayOffset
                    // outside -25..15 leaves every day chip unselected.
                    FilterChip(
                        selected = off == dayOffset,
                        onClick = { onDay(off) },
                        label = { Text("$dayName\n$dayNum") },
                        modifier = Modifier,
                    )
                }
            }
            // Adds a small gap below the day strip, above the panel's bottom padding.
            Spacer(Modifier.size(2.dp))
        }
    }
}
