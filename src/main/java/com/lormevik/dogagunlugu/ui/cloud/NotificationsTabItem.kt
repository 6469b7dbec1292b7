/*
 * Renders one notification JSON object as a tappable row in a lazy list: a circular icon chosen by
 * type, the title, an optional body, the relative creation time and, for unread items, a trailing
 * dot. The tap handler branches on the "type" string. Reply notifications open a thread by the
 * nested postId, friend-related types open the people screen, and admin or announcement types copy
 * their text to the clipboard and show a toast. The caller supplies the whole list plus an index,
 * the icon map and a Context for clipboard and toast access.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/** One row of the notifications list; unread rows are tinted and marked with a dot. */
@Composable
internal fun LazyItemScope.NotificationsTabItem(
    items: List<JSONObject>,
    index: Int,
    onOpenThread: (String) -> Unit,
    onOpenPeople: () -> Unit,
    ctx: Context,
    icons: Map<String, String>
) {
    val n = items[index]
    val type = n.optString("type")
    val data = n.optJSONObject("data")
    // optBoolean yields false when "read" is missing, so a notification without that key is
    // treated as unread.
    val unread = !n.optBoolean("read")
    // postId comes from the nested "data" object; when data is absent it is null and a reply tap
    // does nothing.
    val postId = data?.str("postId")
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                if (unread) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f) else Color.Transparent
            )
            .clickable {
                // Types not listed fall into the empty else branch, so the row is still clickable
                // but the tap has no effect.
                when (type) {
                    "feedback_reply" -> postId?.let(onOpenThread)
                    "friend_request", "friend_request_accepted", "friend_profile_visit" ->
                        onOpenPeople()

                    "admin_email", "admin_test", "announcement", "push_diag_all" -> {
                        val t = n.optString("title")
                        val b = n.optString("body")
                        // Example: title "Update" with a blank body copies "Update"; with body
                        // "New build" it copies "Update — New build".
                        val text = if (b.isNullOrBlank()) t else "$t — $b"
                        // The safe cast leaves cb null if the service is not a ClipboardManager;
                        // copying is then skipped, but the toast still shows.
                        val cb =
                            (ctx.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as?
                                ClipboardManager)
                        cb?.setPrimaryClip(ClipData.newPlainText("bildirim", text))
                        android.widget.Toast.makeText(
                            ctx,
                            "Kopyalandı. “Düz mail” sekmesinde aynı satıra göre arayın.",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }

                    else -> {}
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A type missing from the icon map falls back to a bell emoji.
        val icon = icons[type] ?: "🔔"
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which keeps the unread dot at the
        // row's end.
        Column(
            Modifier.weight(1f)
        ) {
            Text(
                n.optString("title"),
                fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal
            )
            // A missing or blank body is skipped entirely, so no empty line is laid out.
            n.str("body")?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    maxLines = if (type == "feedback_reply") 8 else 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // optLong returns 0 when createdAt is missing, and that 0 is passed to ago unchanged.
            Text(
                ago(n.optLong("createdAt")),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (unread) {
            Box(
                Modifier
                    .size(9.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
            )
        }
    }
}
