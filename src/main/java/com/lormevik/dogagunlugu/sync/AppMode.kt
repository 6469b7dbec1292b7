package com.lormevik.dogagunlugu.sync

/** UNSET until the user picks on first run; LOCAL keeps everything on the phone, ACCOUNT syncs. */
enum class AppMode { UNSET, LOCAL, ACCOUNT }
