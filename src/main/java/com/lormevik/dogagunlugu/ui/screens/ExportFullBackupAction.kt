/*
 * Runs a full backup export to the Uri, reporting through two shared states: busy holds a title
 * and detail pair during work, and info gets the final result or error pair. On success the export
 * time is stored and a summary is built from the manifest counts.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.ui.components.TransferPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportFullBackupAction(
    private val context: Context,
    private val uri: Uri,
    private val busy: MutableState<Pair<String, String>?>,
    private val scope: CoroutineScope,
    private val info: MutableState<Pair<String, String>?>
) { suspend operator fun invoke() {
            // Shown before the export starts, with the title first and the changing detail text
            // second.
            busy.value = "Yedek alınıyor" to "Hazırlanıyor..."
            try {
                val manifest = BackupManager.exportFull(
                    context, uri
                ) { p ->
                    scope.launch {
                        // Each progress string replaces only the detail text, through a coroutine
                        // launched on scope.
                        busy.value = "Yedek alınıyor" to p
                    }
                }
                // Son dışa aktarma zamanını kaydet.
                TransferPrefs.setLastExport(
                    context, System.currentTimeMillis()
                )
                busy.value = null
                // The warning paragraph appears only when missingMedia is above zero; with 0 the
                // text goes straight from the counts to the closing hint.
                info.value = "Yedek hazır ✅" to
                    "${manifest.notes} not, ${manifest.routes} rota " +
                    "(${manifest.points} GPS noktası) ve " +
                    "${manifest.mediaFiles} dosya yedeklendi." +
                    (if (manifest.missingMedia > 0)
                        "\n\n⚠️ ${manifest.missingMedia} ek dosya " +
                            "cihazda bulunamadığı için yedeğe " +
                            "eklenemedi." else "") +
                    "\n\nBu .zip dosyasını Drive'a veya bilgisayarına " +
                    "kopyalayıp yeni telefonda Ayarlar › Dışarı / " +
                    "içeri aktar › İçeri aktar ile açabilirsin. " +
                    "(Yerel dosyadır; hesap/bulut ile ilgisi yoktur.)"
            } catch (e: Exception) {
                busy.value = null
                info.value = "Yedek alınamadı" to
                    (e.localizedMessage ?: "Bilinmeyen hata")
            }
        } }
