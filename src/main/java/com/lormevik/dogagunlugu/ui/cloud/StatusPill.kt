/*
 * Draws a small rounded badge for an event status code: it picks a background and text color pair
 * from the Material color scheme and takes the label from EVENT_STATUS by the same code.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Etkinlik durumu rozeti (EVENT_STATUS: Taslak, Hazırlık, Devam ediyor, Tamamlandı, İptal). */
@Composable
internal fun StatusPill(status: Int) {
    val c = MaterialTheme.colorScheme
    // Codes 1 to 4 map to the secondary, primary, tertiary and error containers. Code 0, negative
    // codes and codes above 4 fall back to surfaceVariant, so an unmapped status shows as neutral.
    val (bg, fg) = when (status) {
        1 -> c.secondaryContainer to c.onSecondaryContainer
        2 -> c.primaryContainer to c.onPrimaryContainer
        3 -> c.tertiaryContainer to c.onTertiaryContainer
        4 -> c.errorContainer to c.onErrorContainer
        else -> c.surfaceVariant to c.onSurfaceVariant
    }
    Surface(shape = RoundedCornerShape(50), color = bg) {
        // getOrElse shows "?" when EVENT_STATUS has no entry for the code, so an out-of-range
        // status never throws here.
        Text(
            EVENT_STATUS.getOrElse(status) { "?" },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
