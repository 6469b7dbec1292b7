/*
 * Connects the map screen to backup export and import. rememberMapTransfer registers the
 * create-file and open-file pickers, watches IncomingFiles for files shared from other apps, and
 * returns a MapTransfer that bundles three shared states with two lambdas that launch the pickers.
 * MapTransferDialogs reads the same three states to show the preview, progress and result dialogs.
 * Import runs in two stages: read only prepares an ImportPreview, and data is applied only after
 * the user confirms that preview. When an import ends, summaryText fills the success message with
 * one line for a full backup, or added, updated and skipped counts per kind otherwise.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.lormevik.dogagunlugu.backup.ImportPreview
import com.lormevik.dogagunlugu.backup.ImportSummary
import com.lormevik.dogagunlugu.backup.IncomingFiles
import com.lormevik.dogagunlugu.backup.applyImportBlock
import com.lormevik.dogagunlugu.backup.prepareImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Harita ekranının dışarı/içeri aktarma akışı: tam yedek için dosya oluşturma seçicisi, içe
 * aktarılacak dosyanın seçicisi, başka uygulamalardan gelen dosyalar (IncomingFiles), ön izleme ve
 * ilerleme/sonuç pencereleri.
 */
internal class MapTransfer(
    val busy: MutableState<Pair<String, String>?>,
    val info: MutableState<Pair<String, String>?>,
    val preview: MutableState<ImportPreview?>,
    /** Tam yedek: önce kaydedilecek dosya sorulur. */
    val exportFull: () -> Unit,
    /** İçe aktarılacak .zip / .doga dosyasını seçtirir. */
    val pickImport: () -> Unit,
)

/**
 * This must run inside composition because it registers activity-result launchers. It returns one
 * MapTransfer that is kept for the life of the composition.
 */
@Composable
internal fun rememberMapTransfer(scope: CoroutineScope): MapTransfer {
    val context = LocalContext.current
    /**
     * For busy, info and preview, null means that dialog is hidden. For busy and info, a non-null
     * pair supplies the dialog's title and message.
     */
    val busy = remember { mutableStateOf<Pair<String, String>?>(null) }
    val info = remember { mutableStateOf<Pair<String, String>?>(null) }
    val preview = remember { mutableStateOf<ImportPreview?>(null) }

    // Dosyayı açıp ön izlemeyi hazırlar; değişiklik yapmaz.
    fun read(uri: Uri) {
        // Runs on the scope passed in by the screen, so any work still running is tied to that
        // scope.
        scope.launch {
            // The progress dialog appears before any I/O starts.
            busy.value = "Dosya okunuyor" to "Hazırlanıyor..."
            try {
                val p = withContext(Dispatchers.IO) {
                    // The file is prepared on the IO dispatcher. Each progress message is launched
                    // back onto the screen's scope, so the busy state is updated there and not
                    // from inside the IO block.
                    prepareImport(context, { m -> scope.launch { ReadingFileStatus(m, busy)() } }, uri)
                }
                // busy is cleared before preview is set, so the progress dialog closes just as the
                // preview dialog opens.
                busy.value = null
                preview.value = p
            } catch (e: Exception) {
                busy.value = null
                info.value = "Dosya açılamadı" to (e.localizedMessage ?: "Bilinmeyen hata")
            }
        }
    }

    /**
     * When the user cancels the picker, no Uri comes back and nothing happens. Otherwise the full
     * backup is written to the chosen document.
     */
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { ExportFullBackupAction(context, uri, busy, scope, info)() }
    }
    /**
     * Picking a file only starts the read-and-preview step; a cancelled pick is ignored.
     */
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) read(uri)
    }

    // "Bununla aç" / paylaş ile gelen dosya: bir kez okunur.
    val pending by IncomingFiles.pending.collectAsState()
    /**
     * This effect restarts each time the pending Uri changes. consume is called before read
     * starts.
     */
    LaunchedEffect(pending) {
        pending?.let {
            IncomingFiles.consume()
            read(it)
        }
    }

    return remember {
        MapTransfer(
            busy, info, preview,
            exportFull = {
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                create.launch("DogaGunlugu_yedek_$day.zip")
            },
            pickImport = { open.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) },
        )
    }
}

/** İlerleme, ön izleme ve sonuç pencereleri. */
@Composable
internal fun MapTransferDialogs(transfer: MapTransfer, scope: CoroutineScope) {
    // applyImportBlock needs this context.
    val context = LocalContext.current
    // The preview state is cleared before the coroutine starts, so the preview dialog closes and
    // the progress dialog replaces it. The import then runs on IO with the strategy the user
    // chose.
    transfer.preview.value?.let { p ->
        ImportPreviewDialog(
            preview = p,
            onConfirm = { strategy ->
                transfer.preview.value = null
                scope.launch {
                    transfer.busy.value = "İçe aktarılıyor" to "Hazırlanıyor..."
                    try {
                        val s = withContext(Dispatchers.IO) {
                            // Progress messages are launched back onto the scope, the same way as
                            // in read.
                            applyImportBlock(context, p, { m -> scope.launch { ImportingStatus(m, transfer.busy)() } }, strategy)
                        }
                        transfer.busy.value = null
                        // The success text lists the counts that ImportSummary reports.
                        transfer.info.value = "İçe aktarıldı ✅" to summaryText(s)
                    } catch (e: Exception) {
                        transfer.busy.value = null
                        transfer.info.value = "İçe aktarılamadı" to (e.localizedMessage ?: "Bilinmeyen hata")
                    }
                }
            },
            onCancel = {
                // Vazgeçilince açılan dosyalar silinir.
                transfer.preview.value = null
                p.staging.deleteRecursively()
            },
        )
    }
    // The progress dialog cannot be closed by the user: back and outside taps are disabled, and it
    // has no buttons. It closes only when the code sets busy to null.
    transfer.busy.value?.let { (title, msg) ->
        AlertDialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            title = { Text(title) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Text(msg)
                }
            },
            confirmButton = {},
        )
    }
    // The result dialog closes on an outside tap or on the OK ("Tamam") button; both clear info.
    transfer.info.value?.let { (title, msg) ->
        AlertDialog(
            onDismissRequest = { transfer.info.value = null },
            title = { Text(title) },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { transfer.info.value = null }) { Text("Tamam") } },
        )
    }
}

/** Örn. "Notlar: 2 eklendi, 0 güncellendi, 1 atlandı". */
private fun summaryText(s: ImportSummary): String =
    if (s.isFullBackup)
        "Yedek geri yüklendi: ${s.notesAdded} not, ${s.routesAdded} rota ve ${s.mediaFiles} dosya."
    else
        "Notlar: ${s.notesAdded} eklendi, ${s.notesUpdated} güncellendi, ${s.notesSkipped} atlandı.\n" +
            "Rotalar: ${s.routesAdded} eklendi, ${s.routesUpdated} güncellendi, ${s.routesSkipped} atlandı.\n" +
            "Ek dosyalar: ${s.mediaFiles}."
