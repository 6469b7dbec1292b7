/*
 * Shows a modal dialog for a crash report held as a JSONObject, then closes through onDone. The
 * user can either post the report to the server or copy it as text, and which choice is offered
 * depends on AccountStore state collected as Compose state. So the buttons switch if the mode or
 * account changes while the dialog is open. Two remembered values drive the UI: note, an optional
 * user comment added to the copied text and the posted body, and sending, which locks the buttons
 * and the dismiss gesture while a post runs.
 */
package com.lormevik.dogagunlugu.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.utils.CrashLog
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Crash-Report-Dialog nach einem Absturz. Hauptpfad: Report direkt an den Server
 * senden (POST /client/crash). Fallback: in Zwischenablage kopieren. Schlägt das
 * Senden fehl, wird der Report gespeichert und beim nächsten Start erneut angeboten.
 */
@Composable
fun CrashDialog(report: JSONObject, onDone: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // account and mode are collected here so canSend is recomputed on every change; an account
    // that exists while mode is not ACCOUNT still gives canSend false.
    val account by AccountStore.account.collectAsState()
    val mode by AccountStore.mode.collectAsState()
    // Senden nur im Konto-Modus mit vorhandenem Konto.
    val canSend = (mode == AppMode.ACCOUNT) && (account != null)

    // Kept only across recompositions; the note is lost when the dialog leaves the composition and
    // is not part of a report saved after a failed send.
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // Builds the copy text by inserting a "Not" line before the first blank line of the base text,
    // e.g. base "A\nB\n\nC" with note " x " becomes "A\nB\nNot      : x\n\nC". A blank note
    // returns the base unchanged, and if the base has no blank line, replaceFirst changes nothing
    // and the note does not appear.
    fun fullText(): String {
        val base = CrashLog.toText(report)
        return if (note.isBlank()) base
        else base.replaceFirst("\n\n", "\nNot      : ${note.trim()}\n\n")
    }

    fun copy() {
        clipboard.setText(AnnotatedString(fullText()))
        Toast.makeText(context, "Hata raporu kopyalandı", Toast.LENGTH_SHORT).show()
    }

    // Tapping outside or pressing back closes the dialog only when no send is running, so it is
    // not closed under an active post.
    AlertDialog(
        onDismissRequest = { if (!sending) onDone() },
        icon = { Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error) },
        title = { Text("Uygulamada bir hata oluştu") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (canSend)
                        "Raporu sunucuya gönderirsen hatayı daha hızlı bulup düzeltebiliriz. " +
                        "Rapor yalnızca hata kaydı, cihaz modeli, sürüm ve son açılan sayfaları " +
                        "içerir; konum veya notların gönderilmez."
                    else
                        "Hata raporunu kopyalayıp geliştiriciye iletebilirsin.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Kurzfassung
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                        .padding(10.dp),
                ) {
                    // optString gives an empty string for a missing key, and only the part after
                    // the last dot is shown, e.g. "java.lang.IllegalStateException" becomes
                    // "IllegalStateException"; a name without dots stays whole.
                    val exc = report.optString("exception").substringAfterLast('.')
                    Text(exc, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    val where = report.optString("where")
                    // A screen value of "?" counts as unknown and is hidden like an empty one.
                    val screen = report.optString("screen").takeIf { it.isNotEmpty() && it != "?" }
                    // Joins only the parts that are present, e.g. screen "Home" and where "" give
                    // "Ekran: Home"; when both are missing the line is empty.
                    Text(
                        listOfNotNull(screen?.let { "Ekran: $it" }, where.takeIf { it.isNotEmpty() })
                            .joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Berichtstext (scrollbar, auswählbar)
                SelectionContainer {
                    // Shows the report without the note, which only enters the copied text and the
                    // posted body; the height is capped at 220 dp and the text scrolls inside.
                    Text(
                        CrashLog.toText(report),
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 13.sp,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                            .padding(8.dp).verticalScroll(rememberScrollState()),
                    )
                }
                // Input is cut to its first 500 characters on every change, so longer pasted text
                // is truncated.
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(500) },
                    label = { Text("Ne yapıyordun? (opsiyonel)") },
                    enabled = !sending,
                    minLines = 2,
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            if (canSend) {
                // Disabled while sending, so a second tap cannot start another post.
                Button(
                    enabled = !sending,
                    onClick = {
                        sending = true
                        scope.launch {
                            try {
                                // Parses a fresh copy of the report, so adding the note leaves
                                // untouched the report object that the failure path saves.
                                val body = JSONObject(report.toString()).put("note", note.trim())
                                // Any exception from here on, including one from building the
                                // body, goes to the catch below.
                                ApiClient.post("/client/crash", body)
                                Toast.makeText(context, "Rapor gönderildi, teşekkürler 🌿",
                                    Toast.LENGTH_SHORT).show()
                                // Success and failure both end in onDone; only the failure path
                                // stores the report for the next start.
                                onDone()
                            } catch (e: Exception) {
                                // Senden fehlgeschlagen → Report bleibt für den nächsten Start.
                                try { SettingsRepository.saveCrash(report.toString()) } catch (_: Exception) {}
                                // The save above has its own try, so a storage error still reaches
                                // this message and still closes the dialog.
                                Toast.makeText(context,
                                    "Gönderilemedi (${ApiClient.friendly(e)}). " +
                                    "Sonraki açılışta tekrar sorulacak.", Toast.LENGTH_LONG).show()
                                // sending is reset before onDone so the controls unlock if the
                                // caller keeps the dialog on screen.
                                sending = false
                                onDone()
                            }
                        }
                    },
                ) {
                    // The spinner appears only while sending, in front of the fixed label.
                    if (sending) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Sunucuya gönder ve kapat")
                }
            } else {
                // Without a usable account the only confirm action is to copy and then close; the
                // copied text includes the note.
                Button(onClick = { copy(); onDone() }) { Text("Kopyala ve kapat") }
            }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Copy is offered next to sending as an extra choice and, like Close, is locked
                // while a send runs.
                if (canSend) TextButton(onClick = { copy() }, enabled = !sending) { Text("Kopyala") }
                TextButton(onClick = onDone, enabled = !sending) { Text("Kapat") }
            }
        },
    )
}
