/*
 * Shows a feedback form where the user picks a kind from FB_KINDS, writes a message and, when
 * signed in, posts it with the screen they came from and recent-page steps taken from CrashLog. A
 * LaunchedEffect keyed on sign-in state and a reload counter fetches the user's earlier feedback,
 * and a successful send bumps that counter to refresh the list. When not signed in, the message
 * and device context can only be copied to the clipboard. FeedbackItem renders each returned JSON
 * object with a status badge and an optional reply.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import com.lormevik.dogagunlugu.utils.CrashLog
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each entry supplies the key that drives selection and is sent as "kind", plus the icon, title,
 * subtitle and placeholder hint shown below.
 */
private val FB_KINDS = listOf(
    FbKind("bug", "🐞", "Hata", "Bir şey çalışmıyor / yanlış", "Ne yapıyordun, ne oldu, ne olmasını bekliyordun?\nÖrn: \"Rotalar sayfasında rotaya dokununca harita boş kalıyor.\""),
    FbKind("idea", "💡", "Öneri", "Şu olsa güzel olur", "Neyi, nasıl isterdin?\nÖrn: \"Rotada yükseklik grafiği olsa.\""),
    FbKind("other", "💬", "Diğer", "Soru, teşekkür, başka", "Aklındakini yaz…")
)

/** Bulut: geliştiriciye hata / öneri gönder (son açılan sayfalar otomatik eklenir). */
@Composable
fun FeedbackPage(onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val account by AccountStore.account.collectAsState()
    val mode by AccountStore.mode.collectAsState()
    // Sending and the "Gönderdiklerim" history both require account mode and a non-null account;
    // otherwise only the copy path is offered.
    val signedIn = mode == AppMode.ACCOUNT && account != null
    // Geri bildirimi açmadan önceki ekran (kendimizi değil).
    val fromScreen = remember { CrashLog.lastScreenExcept(PAGE_TITLE) }
    // Computed once per page instance by remember, so later recompositions keep the same steps
    // text and the POST sends what was captured when the page opened.
    val steps = remember { CrashLog.recentText(15) }

    // Must always equal a key in FB_KINDS, because the placeholder and clipboard lookups use
    // first(), which throws when nothing matches.
    var kind by remember { mutableStateOf("bug") }
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Only used as an effect key; incrementing it re-runs the fetch below.
    var reload by remember { mutableIntStateOf(0) }
    // Null means not loaded yet; together with a null mineError this shows the spinner.
    var mine by remember { mutableStateOf<List<JSONObject>?>(null) }
    var mineError by remember { mutableStateOf<String?>(null) }

    // Re-runs when sign-in state changes or reload is bumped after a send; when signed out it
    // returns without clearing mine or mineError.
    LaunchedEffect(signedIn, reload) {
        if (!signedIn) return@LaunchedEffect
        try {
            val r = ApiClient.obj("GET", "/feedback")
            // On success the error is cleared; on failure only mineError is set, so a previously
            // loaded list stays visible under the error text.
            mine = r.optJSONArray("items").objects(); mineError = null
        } catch (e: Exception) {
            mineError = ApiClient.friendly(e)
        }
    }

    // Rebuilt on every recomposition and used for the on-screen preview and the clipboard text;
    // the POST body does not include it.
    val ctxText = buildString {
        append("Sürüm 2.2-beta (3) · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}\n")
        append("Son ekran: $fromScreen")
    }

    FullScreenPage(title = PAGE_TITLE, onBack = onBack, onClose = onClose) {
        // imePadding keeps the text field above the keyboard, and the scroll lets the history list
        // grow past the screen.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Gördüğün hataları, yanlışları ve isteklerini buradan yaz. Hepsini okuyoruz; cevap yazınca bildirim olarak gelir.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Equal weights give each kind card a third of the row; minLines = 2 on the subtitle
            // keeps the cards the same height.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FB_KINDS.forEach { k ->
                    val sel = k.key == kind
                    Surface(
                        onClick = { kind = k.key }, modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = if (sel) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(k.ico, style = MaterialTheme.typography.titleLarge)
                            Text(k.title, fontWeight = FontWeight.SemiBold)
                            Text(k.sub, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, minLines = 2)
                        }
                    }
                }
            }

            // take(4000) truncates long input, e.g. pasting 4500 characters keeps only the first
            // 4000.
            OutlinedTextField(
                value = message, onValueChange = { message = it.take(4000) },
                modifier = Modifier.fillMaxWidth(), enabled = !sending,
                label = { Text("Mesaj") },
                placeholder = { Text(FB_KINDS.first { it.key == kind }.hint) },
                maxLines = 12, minLines = 5
            )

            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Column(Modifier.fillMaxWidth().padding(10.dp)) {
                    Text("Otomatik eklenecek bilgiler", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    Text(ctxText + "\nSon yaptıkların (açılan sayfalar). Konum, not içeriği gönderilmez.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            if (signedIn) {
                // Setting sending before launch disables this button and the text field at once,
                // which blocks a second tap while the request runs; the button only enables when
                // the trimmed message has at least 5 characters, so "  ab  " (2) stays disabled.
                Button(onClick = {
                    sending = true
                    scope.launch {
                        try {
                            // The message is trimmed before sending; fromScreen and steps are the
                            // values remembered when the page opened.
                            ApiClient.call(
                                "POST", "/feedback",
                                mapOf("kind" to kind, "message" to message.trim(), "fromScreen" to fromScreen, "steps" to steps)
                            )
                            Toast.makeText(context, "Gönderildi, teşekkürler!", Toast.LENGTH_SHORT).show()
                            // Clearing the message and bumping reload makes the history effect
                            // fetch again so the new item appears.
                            message = ""; reload++
                        } catch (e: Exception) {
                            // On failure the message is left in place so the user can retry.
                            Toast.makeText(context, ApiClient.friendly(e), Toast.LENGTH_LONG).show()
                        } finally {
                            // Runs on success and failure alike, so the form always becomes
                            // editable again.
                            sending = false
                        }
                    }
                }, enabled = !sending && message.trim().length >= 5, modifier = Modifier.fillMaxWidth()) {
                    if (sending) { CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                    Text("Gönder")
                }
            } else {
                Text(
                    "Göndermek için hesabınla giriş yapmalısın (Menü › Hesap aç / giriş yap). İstersen yazdığını kopyalayıp bize başka yoldan iletebilirsin.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The copy path needs only a non-blank message, a lower bar than sending; the
                // copied text holds the kind title, trimmed message and ctxText, but not steps.
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString("Doğa Günlüğü — ${FB_KINDS.first { it.key == kind }.title}\n\n${message.trim()}\n\n$ctxText"))
                    Toast.makeText(context, "Kopyalandı", Toast.LENGTH_SHORT).show()
                }, enabled = message.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Kopyala (e-posta/mesaj)") }
            }

            if (signedIn) {
                Spacer(Modifier.height(4.dp))
                Text("Gönderdiklerim", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                val errText = mineError
                val list = mine
                if (errText != null) Text(errText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // Three states: spinner while neither list nor error exists, the empty notice when
                // the list is empty or absent after an error, otherwise one card per item.
                if (list == null && errText == null) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else if (list.isNullOrEmpty()) {
                    Text("Henüz bir şey göndermedin.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    list.forEach { f -> FeedbackItem(f) }
                }
            }
            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }
}

@Composable
private fun FeedbackItem(f: JSONObject) {
    // optInt yields 0 for a missing status, which falls into the else branch with the tertiary
    // colours; 1 uses a fixed amber pair and 2 uses the primary container.
    val st = f.optInt("status")
    val (bg, fg) = when (st) {
        1 -> Color(0x33C98A00) to Color(0xFF8A5E00)
        2 -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
    }
    // A kind key not found in FB_KINDS falls back to the speech-bubble icon.
    val ico = FB_KINDS.firstOrNull { it.key == f.optString("kind") }?.ico ?: "💬"
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The kind and status captions come from the server fields kindLabel and
                // statusLabel, not from FB_KINDS titles.
                Text("$ico ${f.optString("kindLabel")}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(
                    f.optString("statusLabel"), color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 2.dp)
                )
            }
            // optLong yields 0 when createdAt is missing.
            Text(ago(f.optLong("createdAt")), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(f.optString("message"), style = MaterialTheme.typography.bodyMedium)
            val reply = f.str("reply")
            // The reply block appears only when the reply is non-null and non-blank.
            if (!reply.isNullOrBlank()) {
                // Square left corners let the coloured bar sit flush against the edge.
                Surface(shape = RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 0.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    // IntrinsicSize.Min sizes the row to its content, so the fillMaxHeight bar
                    // matches the height of the reply text.
                    Row(Modifier.height(IntrinsicSize.Min)) {
                        Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                        Column(Modifier.padding(10.dp)) {
                            Text("Cevap", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            Text(reply, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Serves as the page title and as the name excluded by lastScreenExcept, so fromScreen reports the
 * screen opened before this one.
 */
private const val PAGE_TITLE = "Hata bildir / öneri"
