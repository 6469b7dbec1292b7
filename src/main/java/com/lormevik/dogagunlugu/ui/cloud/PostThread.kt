/*
 * Pairs a post id with its title as one value.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal data class PostThread(val postId: String, val title: String)
