/*
 * Invoking this stores its comment in the shared action state, marking that comment as the one to
 * act on.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CommentActionLambda(
    private val comment: JSONObject,
    private val actionFor: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        actionFor.value = comment
    }
}
