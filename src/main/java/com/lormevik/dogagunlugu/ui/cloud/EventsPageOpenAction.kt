package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class EventsPageOpenAction(private val e: JSONObject, private val openId: MutableState<String?>): () -> Unit {
                                            /**
                                             * optString returns an empty string when "id" is
                                             * absent, so openId is never set to null here.
                                             */
                                            override fun invoke() { openId.value = e.optString("id") }
                                        }
