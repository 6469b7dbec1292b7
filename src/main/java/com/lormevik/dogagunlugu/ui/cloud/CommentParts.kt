/*
 * Provides the pieces of a comment thread: a calendar-day test, a day separator pill and the chat
 * bubble for one comment read from a JSONObject. DaySeparator and Bubble are plain functions that
 * take a Composer and changed flags from their caller; each wraps its private composable in a
 * lambda and invokes it with those values. sameDay drives the separator's Today and Yesterday
 * labels, and the bubble reads the mine, author, body and createdAt fields, falling back to
 * defaults when they are missing.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Calendar

/** İki zaman (ms) cihazın saat diliminde aynı takvim gününe mi düşüyor? */
internal fun sameDay(a: Long, b: Long): Boolean {
    // Both Calendars use the device's default time zone, so the same pair of instants can match on
    // one phone and not on another.
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    // Year must match too, because DAY_OF_YEAR repeats each year; the last day of one year and the
    // first day of the next are adjacent but not the same day.
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
        ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/*
 * DaySeparator ve Bubble, composer'ı elle geçiren koddan (CommentItemContent) `(…, composer, changed)`
 * ile çağrılır; bu yüzden düz fonksiyonlardır ve içeriklerini, derleyicinin bir @Composable
 * lambdayı çevirdiği `(Composer, Int) -> Unit` biçimiyle verilen composer üzerinde çizerler.
 */

/** Yorumlar arasında gün ayracı: "Bugün", "Dün" ya da tarih. */
internal fun DaySeparator(timeMs: Long, composer: Composer, changed: Int) {
    // The lambda is cast to a two-argument function and called with the caller's composer and
    // changed value, so the content is drawn into the caller's composition.
    val content: @Composable () -> Unit = { DaySeparatorContent(timeMs) }
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/** Tek yorum balonu; uzun basınca onLongPress (yorum eylemleri). */
internal fun Bubble(
    comment: JSONObject,
    showHeader: Boolean,
    showTail: Boolean,
    onLongPress: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Same pattern as DaySeparator; all four bubble arguments are captured by the lambda.
    val content: @Composable () -> Unit = { BubbleContent(comment, showHeader, showTail, onLongPress) }
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
private fun DaySeparatorContent(timeMs: Long) {
    val now = System.currentTimeMillis()
    // Today is checked first; yesterday means the day containing the instant exactly 86,400,000 ms
    // (24 hours) before now; anything else, future days included, shows a date without time.
    val label = when {
        sameDay(timeMs, now) -> "Bugün"
        sameDay(timeMs, now - 86_400_000L) -> "Dün"
        else -> fmtDate(timeMs, withTime = false)
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // RoundedCornerShape(50) is a percent, giving fully rounded pill ends.
        Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Kendi yorumların ("mine") sağda ana renkte, diğerleri solda avatarla. Bir grubun ilk balonunda
 * ad (showHeader), son balonunda kuyruk köşesi (showTail) görünür.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BubbleContent(comment: JSONObject, showHeader: Boolean, showTail: Boolean, onLongPress: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // optBoolean gives false for a missing mine field, so such comments draw on the left as
    // others'; a missing author gives null, which UserAvatar receives and the header shows as ?.
    val mine = comment.optBoolean("mine")
    val author = comment.optJSONObject("author")
    // Kuyruk, balonun alt köşesinin (kendi yorumunda sağ, diğerlerinde sol) sivri kalmasıdır.
    val shape = if (mine) {
        // Corner arguments run top-start, top-end, bottom-end, bottom-start, so own bubbles
        // sharpen bottom-end to 4 dp and others sharpen bottom-start.
        RoundedCornerShape(18.dp, 18.dp, if (showTail) 4.dp else 18.dp, 18.dp)
    } else {
        RoundedCornerShape(18.dp, 18.dp, 18.dp, if (showTail) 4.dp else 18.dp)
    }
    // The first bubble of a group gets 4 dp vertical padding and later ones 1 dp, so a group reads
    // as one block.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = if (showHeader) 4.dp else 1.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (!mine) {
            // Avatar yalnız grubun son balonunda; diğerlerinde aynı genişlikte boşluk kalır.
            if (showTail) UserAvatar(author, 32) else Spacer(Modifier.width(32.dp))
            // Together with the 32 dp avatar or spacer this gives every left-side bubble the same
            // 40 dp indent.
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (showHeader && !mine) {
                Text(
                    author?.optString("displayName")?.ifBlank { null } ?: "?",
                    modifier = Modifier.padding(start = 8.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = c.primary,
                )
            }
            // Bubbles are capped at 280 dp wide; clip comes before combinedClickable so the press
            // ripple follows the shape, and onClick is empty so only a long press does anything.
            Surface(
                shape = shape,
                color = if (mine) c.primaryContainer else c.surfaceContainerHigh,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(shape)
                    .combinedClickable(onClick = {}, onLongClick = onLongPress),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(
                        comment.optString("body"),
                        color = if (mine) c.onPrimaryContainer else c.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A missing createdAt reads as 0 and is still passed to fmtTime.
                    Text(
                        fmtTime(comment.optLong("createdAt")),
                        modifier = Modifier.align(Alignment.End),
                        color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
