/*
 * Immutable data class pairing a key with four text fields: ico, title, sub and hint.
 */
package com.lormevik.dogagunlugu.ui.cloud

internal data class FbKind(val key: String, val ico: String, val title: String, val sub: String, val hint: String)
