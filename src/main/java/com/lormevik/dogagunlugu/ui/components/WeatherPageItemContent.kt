/*
 * Renders one day tab in a horizontal lazy list, drawing each item as a pair of a day offset and
 * its aggregate. Each tab shows a label, the date, a weather emoji, the temperature range and,
 * when it is large enough, the precipitation. Selection lives in the two state holders passed in.
 * Clicking a tab writes its offset to the day state and clears the hour state. The tab whose
 * offset equals the day state is drawn highlighted and bordered.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.ui.cloud.TR
import com.lormevik.dogagunlugu.utils.Weather
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Composable for each day tab in itemsIndexed. */
class WeatherPageItemContent(
    private val items: List<Any?>,
    private val selectedDayState: MutableIntState,
    private val selectedHourState: MutableState<Long?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The runtime check covers only the Pair type, not its component types, so any other kind
        // of item throws here.
        @Suppress("UNCHECKED_CAST") val entry = items[i] as Pair<Int, DayAgg>
        val (dayIdx, agg) = entry
        val selected = dayIdx == selectedDayState.intValue
        val isToday = dayIdx == 0
        // Offsets -1, 0 and 1 get fixed words. Any other offset, such as 3, shows the short
        // weekday name of agg.start formatted with TR.
        val label = when {
            dayIdx == -1 -> "Dün"
            dayIdx == 0 -> "Bugün"
            dayIdx == 1 -> "Yarın"
            else -> SimpleDateFormat("EEE", TR).format(Date(agg.start))
        }
        Column(
            modifier = Modifier
                .width(66.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    when {
                        // Selection is checked first, so a selected past day is not faded.
                        selected -> MaterialTheme.colorScheme.primaryContainer
                        // Days with a negative offset get a background at 60% opacity.
                        dayIdx < 0 -> MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.6f)
                        else -> MaterialTheme.colorScheme.surfaceContainerHigh
                    }
                )
                .then(
                    if (selected) Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(16.dp)
                    ) else Modifier
                )
                .clickable {
                    selectedDayState.intValue = dayIdx
                    // Resetting the hour means no hour stays selected after switching days.
                    selectedHourState.value = null
                }
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
            Text(
                SimpleDateFormat("d MMM", TR).format(Date(agg.start)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
            // A dot takes the emoji's place when the day has no rows.
            Text(
                text = if (agg.rows.isEmpty()) "·" else Weather.emoji(agg.code),
                style = MaterialTheme.typography.titleLarge
            )
            // With no tMax the text is "-". With tMax 21.6 and no tMin it reads "22°/-°".
            Text(
                text = agg.tMax?.let { hi ->
                    val lo = agg.tMin?.roundToInt() ?: "-"
                    "${hi.roundToInt()}°/${lo}°"
                } ?: "-",
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
            // Amounts below 0.5 are hidden. Larger ones are rounded to whole millimetres, so 2.4
            // shows as "2 mm".
            if (agg.precip >= 0.5) {
                Text(
                    String.format(Locale.US, "%.0f mm", agg.precip),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
