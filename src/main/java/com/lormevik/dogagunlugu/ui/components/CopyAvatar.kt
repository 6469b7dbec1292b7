package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.net.Uri
import com.lormevik.dogagunlugu.data.SettingsRepository

/** Seçilen fotoğrafı uygulama iç deposuna avatar olarak kopyalar. Başarı döner. */
fun copyAvatar(context: Context, uri: Uri): Boolean =
    try {
        val out = SettingsRepository.avatarFile(context)
        // use closes both streams even if the copy throws, and any exception makes the function
        // return false.
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        true
    } catch (_: Exception) { false }
