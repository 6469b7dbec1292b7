/*
 * Handles a tap on one notification. It opens a post thread, the people screen or an external
 * link, depending on which fields are present.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

internal class NotificationsTabOpenAction(
    private val postId: String?,
    private val onOpenThread: (PostThread) -> Unit,
    private val n: JSONObject,
    private val type: String?,
    private val onOpenPeople: () -> Unit,
    private val data: JSONObject?,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // A post id takes priority over the type, and the thread title falls back to the
        // notification title when the body is blank.
        if (postId != null) onOpenThread(PostThread(postId, n.optString("body").ifBlank { n.optString("title") }))
        else when {
            // When postId is null, type must be non-null or the !! throws.
            type!!.startsWith("friend") -> onOpenPeople()
            // An admin type opens a link only when str yields a url; any other type does nothing.
            type.startsWith("admin_") -> data?.str("url")
                ?.let {
                    try {
                        // Any exception from starting the activity, such as no app to handle the
                        // link, is swallowed.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example$it")))
                    } catch (e: Exception) {
                    }
                }
        }
    }
}
