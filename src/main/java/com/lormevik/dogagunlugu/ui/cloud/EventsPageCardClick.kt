package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Etkinlik kartına dokunulunca o etkinliğin detayını açar (openId = etkinliğin metin kimliği).
 */
class EventsPageCardClick(private val ev: JSONObject, private val openId: MutableState<String?>) : () -> Unit {
    override fun invoke() { openId.value = ev.optString("id") }
}
