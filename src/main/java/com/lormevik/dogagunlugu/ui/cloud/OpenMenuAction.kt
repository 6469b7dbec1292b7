/*
 * Stores the given user in the shared menuFor state; composables reading that state then
 * recompose.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class OpenMenuAction(
    private val user: JSONObject,
    private val menuFor: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = user
    }
}
