/*
 * Handles the two action buttons of the safety check-in notification and reports the outcome to
 * the server. Android delivers each button tap as a broadcast. The receiver posts the request on
 * an IO coroutine, then closes the prompt that SafetyActions showed. It ends by posting a short
 * result notification. If the request fails, the prompt stays open so the user can try again.
 */
package com.lormevik.dogagunlugu.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Güvenlik bildirimindeki düğmelere basılınca çalışır.
 *  - CHECKIN: "Döndüm, iyiyim" → dönüşü onayla (takip kapatılır).
 *  - EXTEND:  "+1 saat" → dönüş saatini +60 dk uzat.
 *
 * Ağ işi için goAsync + IO scope; sonuç küçük bir bildirimle bildirilir.
 */
class SafetyActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the network call can
        // finish; it must be released exactly once.
        val pending = goAsync()
        // The receiver can be the first thing that runs in the process, so the account store is
        // initialized before ApiClient uses it.
        AccountStore.init(context.applicationContext)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    // Both outcomes post under id 1254, so the success or failure message replaces
                    // any earlier result rather than stacking. The prompt is cancelled only after
                    // the post succeeds.
                    SafetyActions.ACTION_CHECKIN -> try {
                        ApiClient.post("/safety/checkin")
                        SafetyActions.cancel(context)
                        SyncEngine.notify(context, 1254, "Hoş geldin 🌿", "Beni merak et kapatıldı.", "dg_safety")
                    } catch (e: Exception) {
                        SyncEngine.notify(context, 1254, "Gönderilemedi", ApiClient.friendly(e) + " İnternet olunca uygulamadan tekrar dene.", "dg_safety")
                    }
                    SafetyActions.ACTION_EXTEND -> try {
                        ApiClient.post("/safety/extend", JSONObject().put("minutes", 60))
                        SafetyActions.cancel(context)
                        SyncEngine.notify(context, 1254, "Süre uzatıldı", "Dönüş saatin 1 saat ileri alındı.", "dg_safety")
                    } catch (e: Exception) {
                        SyncEngine.notify(context, 1254, "Gönderilemedi", ApiClient.friendly(e) + " İnternet olunca uygulamadan tekrar dene.", "dg_safety")
                    }
                }
            } finally {
                // Runs on success, on failure and on an unknown action, so the pending broadcast
                // is always finished.
                pending.finish()
            }
        }
    }
}
