/*
 * Sends a share post built from the sheet's state and reports back through that state: onShared
 * after a successful post, or an error message on failure. Either way, busy is set back to false
 * at the end.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.ApiException
import com.lormevik.dogagunlugu.sync.SyncManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * [ShareSheet]'in "Paylaş" çağrısı. "not_found" hatasında (kayıt henüz
 * sunucuda yok) kullanıcıya bir mesaj gösterip senkronu başlatır; diğer
 * hatalar için standart çeviri kullanılır.
 */
internal suspend fun submitShare(
    kindKey: String, caption: MutableState<String>, visibility: MutableIntState,
    blur: MutableState<Boolean>, audience: SnapshotStateList<String>,
    kind: MutableIntState, selected: MutableState<String>, context: Context,
    error: MutableState<String>, busy: MutableState<Boolean>, onShared: () -> Unit
) {
    try {
        val body = JSONObject()
            .put("kind", kindKey)
            .put("caption", caption.value)
            .put("visibility", visibility.intValue)
            .put("blur", blur.value)
            .put("audience", JSONArray(audience.toList()))
        // Kind 0 posts without a record reference; any other kind attaches the selected uuid as
        // refId.
        if (kind.intValue != 0) body.put("refId", selected.value)
        ApiClient.post("/posts", body)
        onShared()
    } catch (e: ApiException) {
        // Kayıt sunucuda henüz yoksa kısa bir mesaj göster ve senkronu başlat.
        error.value = if (e.code == "not_found") {
            "Bu kayıt henüz sunucuya ulaşmamış. Senkron başlatıldı; biraz sonra tekrar dene."
        } else {
            // Other API error codes show the exception's own message text.
            e.message
        }
        if (e.code == "not_found") SyncManager.syncNow(context)
    } catch (e: Exception) {
        // Non-API exceptions, including failures thrown from onShared, are turned into text by
        // ApiClient.friendly.
        error.value = ApiClient.friendly(e)
    }
    // Reached after success and after both catches, so busy is cleared whatever the outcome.
    busy.value = false
}
