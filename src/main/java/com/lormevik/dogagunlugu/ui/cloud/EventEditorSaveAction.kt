/*
 * Posts an event body to the server and passes the returned object to onSaved. Failures become a
 * message in the error state. The busy flag is cleared afterwards.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.ApiException
import com.lormevik.dogagunlugu.sync.SyncManager
import org.json.JSONObject

internal suspend fun saveEventEditor(
                                body: JSONObject,
                                context: Context,
                                onSaved: (JSONObject) -> Unit,
                                error: MutableState<String?>,
                                busy: MutableState<Boolean>
                            ) {
                                try { onSaved(ApiClient.obj("POST", "/events", body)) }
                                catch (e: ApiException) { error.value = if (e.code == "not_found") "Seçilen rota henüz sunucuya ulaşmadı. Senkron başlatıldı; birkaç saniye sonra tekrar kaydet." else e.message
                                    if (e.code == "not_found") SyncManager.syncNow(context) }
                                catch (e: Exception) { error.value = ApiClient.friendly(e) }
                                // Reached after success or either handler completes, so busy
                                // resets on both saves and handled failures.
                                busy.value = false
                            }
