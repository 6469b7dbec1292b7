package com.lormevik.dogagunlugu.sync

/** A backend error: the server's code (e.g. "not_found") and its user-facing message. */
class ApiException(val code: String, override val message: String, val status: Int) : Exception(message)
