/*
 * Draws the account page's sync and sign-out buttons, the account-delete dialog, and the one-time
 * choice of what to do with phone records after login. In AccountActions every long action goes
 * through run, which raises busy to disable the buttons and launches on the scope handed in by the
 * page, so the work carries on after these buttons leave the screen. The sync result is written to
 * the page's message state, and the logout and delete helpers receive that state as well.
 * PostLoginChoice loads local counts once, then on a pick runs finishPostLogin, starts SyncManager
 * and reports back through onDone.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.sync.SyncEngine
import com.lormevik.dogagunlugu.sync.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hesap sayfasının senkron ve oturum düğmeleri: şimdi senkronize et, çıkış (verileri tut / sil) ve
 * hesabı silme (şifre onaylı). [message] sayfada tutulur: çıkıştan sonra da görünür. [scope] de
 * sayfanındır: çıkış ve silme, hesap kapanıp bu düğmeler gidince de sonuna kadar çalışır.
 */
@Composable
internal fun AccountActions(message: MutableState<String>, scope: CoroutineScope) {
    val context = LocalContext.current
    val showDelete = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }
    // busy lives in this composable while the work runs on the outer scope, so it only guards
    // against double taps while these buttons are on screen.
    var busy by remember { mutableStateOf(false) }

    fun run(action: suspend () -> Unit) {
        busy = true
        // busy is cleared in finally, so an action that throws still re-enables the buttons; the
        // exception itself is not caught here.
        scope.launch { try { action() } finally { busy = false } }
    }

    // Sync does not go through run, so busy stays false while it runs; its outcome arrives as ok
    // in the callback and becomes the message text.
    Button(
        onClick = { SyncManager.syncNow(context) { ok -> message.value = if (ok) "Senkron tamam." else "Senkron yapılamadı." } },
        enabled = !busy, modifier = Modifier.fillMaxWidth(),
    ) { Text("Şimdi senkronize et") }
    OutlinedButton(onClick = { run { logoutKeepLocal(context, message) } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Çıkış (verileri tut)")
    }
    OutlinedButton(onClick = { run { logoutWipeLocal(context, message) } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Çıkış + telefondan sil")
    }
    // The password is reset before the dialog opens, so text typed into an earlier, cancelled
    // dialog does not come back.
    TextButton(onClick = { deletePassword.value = ""; showDelete.value = true }, enabled = !busy) {
        Text("Hesabı sil", color = MaterialTheme.colorScheme.error)
    }

    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { if (!busy) showDelete.value = false },
            title = { Text("Hesabı sil") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Hesabın ve sunucudaki tüm kayıtların kalıcı olarak silinir. Telefondaki veriler kalır.")
                    // Typing here updates deletePassword; the confirm button stays disabled until
                    // it is non-empty, and deleteAccount then gets deletePassword, showDelete and
                    // message as state holders rather than their current values.
                    OutlinedTextField(
                        value = deletePassword.value, onValueChange = { deletePassword.value = it },
                        label = { Text("Şifren") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = { run { deleteAccount(context, deletePassword, showDelete, message) } },
                    enabled = !busy && deletePassword.value.isNotEmpty(),
                ) { Text("Kalıcı olarak sil") }
            },
            dismissButton = { TextButton(onClick = { showDelete.value = false }, enabled = !busy) { Text("Vazgeç") } },
        )
    }
}

/**
 * Girişten sonra telefondaki kayıtlar için seçim: hesaba aktar, telefondan sil ya da tut ama
 * gönderme. Seçimden sonra senkron başlar.
 */
@Composable
internal fun PostLoginChoice(onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // counts stays null until loaded; null, including a count that failed, selects the generic
    // question text.
    var counts by remember { mutableStateOf<SyncEngine.LocalCounts?>(null) }
    var busy by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once while this dialog stays in composition; a failure in
    // postLoginLocalCounts becomes null rather than an error.
    LaunchedEffect(Unit) {
        val c = withContext(Dispatchers.IO) { try { postLoginLocalCounts(context) } catch (e: Exception) { null } }
        // Written on the main thread, so the dialog's first composition never misses it.
        withContext(Dispatchers.Main) { counts = c }
    }

    fun pick(wipe: Boolean, transfer: Boolean) {
        busy = true
        // Order matters: local data is handled first on IO, then SyncManager.init runs before
        // syncNow, and only after both is onDone called, which lets the page hide this dialog.
        scope.launch {
            withContext(Dispatchers.IO) { finishPostLogin(wipe, context, transfer) }
            SyncManager.init(context)
            SyncManager.syncNow(context)
            busy = false
            onDone()
        }
    }

    // onDismissRequest does nothing, so back or an outside tap cannot skip the choice; one of the
    // three buttons must be picked.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Telefondaki kayıtlar") },
        text = {
            Text(
                counts?.let { c ->
                    "Telefonunda ${c.routes} rota, ${c.notes} not, ${c.categories} kategori, ${c.areas} alan, ${c.media} ek dosya var. Ne yapalım?"
                } ?: "Telefondaki kayıtlarla ne yapalım?"
            )
        },
        confirmButton = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The three buttons pass wipe and transfer as (false, true), (true, false) and
                // (false, false); no button passes both as true.
                Button(onClick = { pick(wipe = false, transfer = true) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Hesaba aktar")
                }
                OutlinedButton(onClick = { pick(wipe = true, transfer = false) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Telefondan sil")
                }
                TextButton(onClick = { pick(wipe = false, transfer = false) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text("Tut ama gönderme")
                }
            }
        },
    )
}
