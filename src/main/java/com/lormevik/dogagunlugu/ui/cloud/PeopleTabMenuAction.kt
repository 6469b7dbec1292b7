/*
 * A callable that, when invoked, stores its user in menuFor, marking whose menu is shown.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class PeopleTabMenuAction(
    private val user: JSONObject,
    private val menuFor: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = user
    }
}
