package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class PeopleTabMenuAction(
    private val u: JSONObject,
    private val menuForDelegate: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Selecting this user makes it the shared menu's current target.
     */
    override fun invoke() {
        menuForDelegate.value = u
    }
}
