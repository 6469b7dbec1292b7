package com.lormevik.dogagunlugu.sync

/** The signed-in cloud account; token authorises the backend calls. */
data class Account(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val token: String,
)
