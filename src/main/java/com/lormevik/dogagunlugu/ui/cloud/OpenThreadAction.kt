/*
 * When invoked, opens a PostThread built from the post's id and its postTitle.
 */
package com.lormevik.dogagunlugu.ui.cloud

import org.json.JSONObject

private class OpenThreadAction(
    private val onOpenThread: (PostThread) -> Unit, private val post: JSONObject
) : () -> Unit {
    override fun invoke() = onOpenThread(PostThread(post.optString("id"), postTitle(post)))
}
