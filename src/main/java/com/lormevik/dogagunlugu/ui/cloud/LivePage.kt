/*
 * Builds the live-location and check-in page from remembered Compose state and server calls
 * through ApiClient. Two LaunchedEffects load the watch links, the contacts and the active
 * check-in whenever the account changes or their reload counter changes, so writing to linksReload
 * or reload is how an action refreshes a list. Button actions either go through call, which clears
 * error and shows any exception, or hand the state holders to the liveShare and safety helpers.
 * Sharing starts only once fine location permission is held and the server has returned an expiry
 * for the service.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.live.LiveShareService
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import com.lormevik.dogagunlugu.utils.ExternalApps
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** İzleme bağlantısını başka bir uygulamayla gönderir. */
fun shareLiveUrl(context: Context, url: String) =
    ExternalApps.shareText(context, "Canlı konumumu buradan izleyebilirsin: $url")

/**
 * Makes a new SimpleDateFormat on every call, so no formatter is shared between callers; the time
 * is shown in the device's default time zone.
 */
private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale("tr")).format(Date(ms))

/**
 * Canlı takip ve "Beni merak et": konum paylaşımını başlatır / durdurur (LiveShareService),
 * izleme bağlantıları oluşturur ve iptal eder; dönüş saati ve acil durum kişileriyle takip kurar.
 */
@Composable
fun LivePage(onBack: () -> Unit, onClose: () -> Unit) {
    // Needed to start and stop LiveShareService, to check the permission and for the link helper.
    val context = LocalContext.current
    // Coroutines launched here belong to this composition and are cancelled when the page leaves
    // it.
    val scope = rememberCoroutineScope()
    // A change of account restarts both load effects below, and a null account hides the whole
    // page body.
    val account by AccountStore.account.collectAsState()
    // The service values are observed, so the status line recomposes when the service updates
    // them.
    val running by LiveShareService.running.collectAsState()
    val lastSentAt by LiveShareService.lastSentAt.collectAsState()
    val expiresAt by LiveShareService.expiresAt.collectAsState()
    // Hours are turned into minutes for the server; the default 2 sends "minutes": 120.
    val hours = remember { mutableIntStateOf(2) }
    // Kept apart from hours, so the link duration and the sharing duration are chosen separately.
    val linkHours = remember { mutableIntStateOf(2) }
    // Counter used only as an effect key; any change to it reloads /live/links.
    val linksReload = remember { mutableIntStateOf(0) }
    val links = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Set to true in the click handler before the coroutine starts, so the create button is
    // disabled at once; it is handed to liveShareCreateLink with the other state.
    val linkBusy = remember { mutableStateOf(false) }
    // An empty string means no error line is shown.
    val error = remember { mutableStateOf("") }
    val contacts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Holds contact ids as strings; being a snapshot list, each add or remove recomposes the
    // checkboxes and the start button's enabled state.
    val selected = remember { mutableStateListOf<String>() }
    // Key of the contacts and check-in effect; bumping it refetches both.
    val reload = remember { mutableIntStateOf(0) }
    val addContact = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Default check-in window of 4 hours, sent as 240 minutes.
    val safetyHours = remember { mutableIntStateOf(4) }
    // Non-null only while a check-in is active; null shows the set-up form instead of the check-in
    // button.
    val safety = remember { mutableStateOf<JSONObject?>(null) }

    // Clears the old error before launching, then turns any exception thrown by the action into a
    // friendly message instead of letting it escape the scope.
    fun call(action: suspend () -> Unit) {
        error.value = ""
        scope.launch { try { action() } catch (e: Exception) { error.value = ApiClient.friendly(e) } }
    }
    // The service is started only after the POST succeeds, with the server's expiresAt (optLong
    // gives 0 if it is missing); if the request throws, nothing starts and the error is shown.
    fun startSharing() = call {
        val r = ApiClient.obj("POST", "/live/start", JSONObject().put("minutes", hours.intValue * 60))
        LiveShareService.start(context, r.optLong("expiresAt"))
        liveShareReloadDelay(linksReload)
    }
    // Used only when the permission is not yet granted; a refusal shows a message instead of
    // starting.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startSharing() else error.value = "Konum izni olmadan paylaşılamaz."
    }

    // Reruns on account or linksReload change and does nothing while signed out.
    LaunchedEffect(account, linksReload.intValue) {
        if (account != null) try {
            links.value = ApiClient.obj("GET", "/live/links").optJSONArray("items").objects()
        } catch (e: Exception) { error.value = ApiClient.friendly(e) }
    }
    // An inactive /safety response is stored as null, so the page falls back to the set-up form.
    LaunchedEffect(account, reload.intValue) {
        if (account != null) try {
            contacts.value = ApiClient.arr("GET", "/contacts").objects()
            safety.value = ApiClient.obj("GET", "/safety").takeIf { it.optBoolean("active") }
        } catch (e: Exception) { error.value = ApiClient.friendly(e) }
    }

    FullScreenPage(title = "Canlı takip / Beni merak et", onBack = onBack, onClose = onClose) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Returning from the Column stops everything below from being composed; the effects
            // above already skip their loads for a null account.
            if (account == null) {
                Text("Canlı takip ve Beni merak et için hesabınla giriş yap.")
                return@Column
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)

            Text("Canlı konum", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            if (running) {
                // The last-sent part is added only when lastSentAt is positive, e.g. "bitiş 18:30
                // · son gönderim 17:42".
                Text("📡 Paylaşılıyor · bitiş ${hhmm(expiresAt)}" + if (lastSentAt > 0) " · son gönderim ${hhmm(lastSentAt)}" else "")
                OutlinedButton(onClick = { LiveShareService.stop(context) }, modifier = Modifier.fillMaxWidth()) { Text("Paylaşımı durdur") }
            } else {
                // Offers 1, 2, 4 or 8 hours; the chip row is shown only while sharing is stopped.
                HourChips(hours, listOf(1, 2, 4, 8))
                // With permission already granted sharing starts directly; otherwise the launcher
                // asks first and its callback starts it.
                Button(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startSharing()
                    else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }, modifier = Modifier.fillMaxWidth()) { Text("Paylaşımı başlat") }
            }

            Text("İzleme bağlantıları", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Link durations offer 24 hours as well, unlike the sharing chips.
            HourChips(linkHours, listOf(1, 2, 8, 24))
            Button(
                onClick = { linkBusy.value = true; scope.launch { liveShareCreateLink(linkHours, linksReload, context, error, linkBusy) } },
                enabled = !linkBusy.value, modifier = Modifier.fillMaxWidth(),
            ) { Text("Bağlantı oluştur ve paylaş") }
            links.value.forEach { link ->
                val open = !link.optBoolean("revoked") && link.optLong("expiresAt") > System.currentTimeMillis()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        (if (open) "🔗 ${hhmm(link.optLong("expiresAt"))} saatine kadar" else "⛔ Kapalı") + "\n" + link.optString("url"),
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f),
                    )
                    // Only open links can be revoked; going through call shows any failure in the
                    // error line.
                    if (open) TextButton(onClick = { call { liveShareRevokeLink(link, links, error) } }) { Text("İptal et") }
                }
            }

            Text("Beni merak et", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Read once, so both branches below use the same snapshot.
            val s = safety.value
            if (s != null) {
                Text("Dönüş saatin ${hhmm(s.optLong("dueAt"))}. Dönmezsen seçtiğin kişilere haber verilir.")
                // reload is bumped only if the check-in POST returns without throwing; the refetch
                // then finds no active check-in and the set-up form returns.
                Button(onClick = { call { ApiClient.post("/safety/checkin"); reload.intValue += 1 } }, modifier = Modifier.fillMaxWidth()) {
                    Text("✅ Döndüm, iyiyim")
                }
            } else {
                HourChips(safetyHours, listOf(1, 2, 4, 8))
                contacts.value.forEach { c ->
                    val id = c.optString("id")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the id and unticking removes it; an id that is already
                        // absent is simply not removed.
                        Checkbox(checked = id in selected, onCheckedChange = { if (it) selected.add(id) else selected.remove(id) })
                        // Shows the email, or the phone when the email is empty, e.g. "Ada ·
                        // 0555…".
                        Text(c.optString("name") + " · " + c.optString("email").ifEmpty { c.optString("phone") }, modifier = Modifier.weight(1f))
                        // Launched on the scope directly with the id, the selection list and the
                        // reload counter, not through call.
                        TextButton(onClick = { scope.launch { safetyDeleteContact(id, selected, reload) } }) { Text("Sil") }
                    }
                }
                if (addContact.value) {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Ad") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(email.value, { email.value = it }, label = { Text("E-posta") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Telefon") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Saving needs a non-blank name; email and phone may be empty.
                    Button(onClick = { scope.launch { safetyAddContact(name, email, phone, selected, addContact, reload, error) } },
                        enabled = name.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Kişiyi kaydet") }
                } else {
                    TextButton(onClick = { addContact.value = true }) { Text("+ Acil durum kişisi ekle") }
                }
                Button(
                    onClick = {
                        call {
                            // Sends the window in minutes and a copy of the selected ids, e.g. 4
                            // hours and two contacts give {"minutes":240,"contactIds":["a","b"]};
                            // the response becomes the active check-in.
                            safety.value = ApiClient.obj("POST", "/safety/start", JSONObject()
                                .put("minutes", safetyHours.intValue * 60).put("contactIds", JSONArray(selected.toList())))
                        }
                    },
                    enabled = selected.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
                ) { Text("Beni merak et'i başlat") }
            }
        }
    }
}

/**
 * Single choice: a chip is selected when the shared state equals its value, and a tap writes that
 * value; a state outside the options selects no chip.
 */
@Composable
private fun HourChips(state: MutableIntState, options: List<Int>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { h ->
            FilterChip(selected = state.intValue == h, onClick = { state.intValue = h }, label = { Text("$h sa") })
        }
    }
}
