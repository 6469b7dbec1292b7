package com.lormevik.dogagunlugu.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.utils.DeviceSave
import kotlinx.coroutines.launch

/**
 * Ekleri telefonun genel klasörlerine kaydeden bir işlev döner (DeviceSave); sonuç kısa bir
 * bildirimle (toast) gösterilir. Android 10 öncesinde yazma izni yoksa önce izin istenir, izin
 * verilince aynı dosyalar kaydedilir.
 */
@Composable
fun rememberSaveToDevice(): (List<String>) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // İzin penceresi açıkken kaydedilmeyi bekleyen dosyalar.
    val pending = remember { mutableStateOf<List<String>?>(null) }
    val save: (List<String>) -> Unit = remember(context, scope) {
        { entries ->
            scope.launch {
                val result = DeviceSave.save(context, entries)
                Toast.makeText(context, result.message(), Toast.LENGTH_LONG).show()
            }
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val entries = pending.value
        pending.value = null
        if (granted && entries != null) {
            save(entries)
        } else if (!granted) {
            Toast.makeText(context, "Kaydetmek için depolama izni gerekli", Toast.LENGTH_SHORT).show()
        }
    }
    return remember(context, save, permission) {
        { entries ->
            val needsAsk = DeviceSave.needsLegacyPermission() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            if (needsAsk) {
                pending.value = entries
                permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                save(entries)
            }
        }
    }
}
