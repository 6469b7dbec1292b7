/*
 * Removes a friend by passing the user's id and the remove path to peopleTabAct, together with the
 * caller's scope, reload counter and error state.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class RemoveFriendAction(
    private val user: JSONObject,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val id = user.optString("id")
        peopleTabAct(scope, reload, error, "/friends/remove", id)
    }
}
