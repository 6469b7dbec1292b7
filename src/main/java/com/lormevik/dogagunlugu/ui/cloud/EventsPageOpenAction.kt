/*
 * A click handler that opens one event by writing its id into shared state; a missing id is stored
 * as an empty string.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class EventsPageOpenAction(private val ev: JSONObject, private val openId: MutableState<String?>): () -> Unit {
                                            override fun invoke() { openId.value = ev.optString("id") }
                                        }
