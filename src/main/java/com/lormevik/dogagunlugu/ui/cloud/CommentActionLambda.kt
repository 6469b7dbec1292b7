package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Long-press handler that makes this comment the pending action target when invoked.
 */
internal class CommentActionLambda(
    private val c: JSONObject,
    private val actionForDelegate: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        actionForDelegate.value = c
    }
}
