package com.lormevik.dogagunlugu.ui.components

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.utils.CoordFormat
import com.lormevik.dogagunlugu.utils.ExternalApps
import com.lormevik.dogagunlugu.utils.Geo

/**
 * Konumumu paylaş / acil: anlık konum (canlı takip değil) harita linkiyle herhangi bir uygulamayla
 * veya SMS ile gönderilir; acil durumda SOS sayfasına geçilir.
 */
@Composable
fun ShareLocationDialog(location: Location?, onSos: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val accuracy = location?.takeIf { it.hasAccuracy() }?.accuracy
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Konumumu paylaş") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (location == null) Text("Konum henüz yok. GPS açık mı? Açık alanda biraz bekle.")
                else {
                    Text(Geo.formatLatLng(location.latitude, location.longitude), fontFamily = FontFamily.Monospace)
                    Text(CoordFormat.dms(location.latitude, location.longitude), fontFamily = FontFamily.Monospace)
                    accuracy?.let { Text("Doğruluk ±${it.toInt()} m") }
                    FilledTonalButton(onClick = {
                        ExternalApps.shareLocation(context, location.latitude, location.longitude, accuracy)
                        onDismiss()
                    }, Modifier.fillMaxWidth()) { Text("📤 Konumu paylaş") }
                    FilledTonalButton(onClick = {
                        ExternalApps.smsLocation(context, location.latitude, location.longitude, accuracy)
                        onDismiss()
                    }, Modifier.fillMaxWidth()) { Text("💬 Konumu SMS gönder") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onSos) { Text("🆘 SOS sayfası") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Kapat") } },
    )
}
