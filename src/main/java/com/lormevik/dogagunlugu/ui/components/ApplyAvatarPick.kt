/*
 * Saves a picked photo as the avatar, then either announces the change or shows a failure toast.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.lormevik.dogagunlugu.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Avatar fotoğrafını kaydet + Ayarlar'a bildir; başarısızsa toast gösterir. */
suspend fun applyAvatarPick(context: Context, uri: Uri) {
    // File copying runs on the IO dispatcher, off the caller's thread.
    val ok = withContext(Dispatchers.IO) { copyAvatar(context, uri) }
    if (ok) SettingsRepository.notifyAvatarChanged()
    else Toast.makeText(context, "Fotoğraf alınamadı", Toast.LENGTH_SHORT).show()
}
