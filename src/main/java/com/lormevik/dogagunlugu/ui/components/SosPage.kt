/*
 * Shows an emergency screen that keeps the display awake and refreshes the caller-supplied
 * location every three seconds by bumping a ticking state value that forces recomposition. The
 * location card, the SMS and share buttons, and the copy action all read the same `loc` snapshot
 * taken on each recomposition. The whistle and torch toggles drive one shared `SosTools` instance,
 * and three local flags track which effects are on. A white full-screen overlay plus the
 * `setBrightness` helper turn the display into a light. On leaving composition, the dispose block
 * undoes the screen-on flag, the tools and any brightness override.
 */
package com.lormevik.dogagunlugu.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormevik.dogagunlugu.utils.CoordFormat
import com.lormevik.dogagunlugu.utils.ExternalApps
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.SosTools
import kotlinx.coroutines.delay

/**
 * `location` is a lambda rather than a value so it can be called again on each tick-driven
 * recomposition, picking up the newest fix; `onBack` and `onClose` are only forwarded to
 * `FullScreenPage`.
 */
@Composable
fun SosPage(location: () -> Location?, onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    // Using applicationContext keeps SosTools from holding the Activity. The remembered instance
    // is released in onDispose below.
    val tools = remember { SosTools(context.applicationContext) }

    // These flags record what the buttons last asked `SosTools` to do, and they only choose labels
    // and colors; nothing here reads the tools' real state back.
    var whistle by remember { mutableStateOf(false) }
    var torch by remember { mutableStateOf(false) }
    var screenLight by remember { mutableStateOf(false) }
    val tick = remember { mutableLongStateOf(0L) }
    // `LaunchedEffect(Unit)` starts once and is cancelled when the page leaves composition, which
    // ends the loop. Each write stores a fresh timestamp, so the state changes every three seconds
    // and invalidates readers.
    LaunchedEffect(Unit) { while (true) { tick.longValue = System.currentTimeMillis(); delay(3000) } }

    // The screen stays awake while the page is shown. `onDispose` turns that off, releases the
    // tools, and clears any brightness override, so leaving with the white light still on does not
    // strand the window at full brightness.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            tools.release()
            (context as? Activity)?.window?.let {
                // Window attributes are applied only when the modified `LayoutParams` is assigned
                // back to `it.attributes`; changing `lp` alone has no effect.
                val lp = it.attributes; lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; it.attributes = lp
            }
        }
    }

    // tick okunur; her 3 sn'de yeniden çizilip konum tazelenir
    tick.longValue
    // `loc` is null until a fix exists, and every use below branches on that. Reading it after
    // `tick` ties its refresh to the three-second cycle.
    val loc = location()

    FullScreenPage("🆘 SOS / acil durum", onBack, "Sakin ol, yerini bildir, görünür ve duyulur ol", onClose) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // --- Konum kartı ---
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("KONUMUN", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onErrorContainer)
                        // Without a fix the card shows only a search hint, and the copy button is
                        // not composed at all.
                        if (loc == null) {
                            Text("GPS konumu aranıyor… açık alana çık", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                        } else {
                            Text(
                                Geo.formatLatLng(loc.latitude, loc.longitude),
                                fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Text(CoordFormat.dms(loc.latitude, loc.longitude), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                            Text("UTM ${CoordFormat.utm(loc.latitude, loc.longitude)}", fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                            // Each part is appended only if present. Accuracy is truncated, so 7.8
                            // becomes "±7". An altitude of exactly 0.0 is treated as missing. With
                            // no accuracy, the text begins with the "  •  " separator.
                            val meta = buildString {
                                if (loc.hasAccuracy()) append("Doğruluk ±${loc.accuracy.toInt()} m")
                                val alt = Geo.altitudeOf(loc); if (alt != 0.0) append("  •  Rakım ≈ ${alt.toInt()} m")
                                append("  •  ${Geo.formatDateShort(loc.time)}")
                            }
                            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
                            // This copies the same decimal lat/lng string shown in large text, not
                            // the DMS or UTM forms.
                            LocationCardTextButton("Koordinatı kopyala", {
                                clipboard.setText(AnnotatedString(Geo.formatLatLng(loc.latitude, loc.longitude)))
                                Toast.makeText(context, "Kopyalandı", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                }

                // --- 112 ---
                Button(
                    onClick = {
                        try {
                            // `ACTION_DIAL` only opens the dialer with the number filled in and
                            // does not place the call. If no app can handle the intent,
                            // `startActivity` throws and the toast is shown instead.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
                        } catch (e: Exception) {
                            Toast.makeText(context, "Arama açılamadı", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White),
                ) { Text("📞  112 ACİL ARA", style = MaterialTheme.typography.titleLarge) }

                // --- Konum paylaş / SMS ---
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With no fix the user only gets a toast. Otherwise accuracy is passed as null
                    // when the location has none, matching the meta line above.
                    FilledTonalButton({
                        if (loc == null) Toast.makeText(context, "Konum henüz yok", Toast.LENGTH_SHORT).show()
                        else ExternalApps.smsLocation(context, loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null)
                    }, Modifier.weight(1f).height(56.dp)) { Text("💬 Konumu SMS gönder") }
                    FilledTonalButton({
                        if (loc == null) Toast.makeText(context, "Konum henüz yok", Toast.LENGTH_SHORT).show()
                        else ExternalApps.shareLocation(context, loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null)
                    }, Modifier.weight(1f).height(56.dp)) { Text("📤 Konumu paylaş") }
                }

                // --- Düdük + fener SOS ---
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The flag is flipped after the `SosTools` call with no success check, so the
                    // label changes even if the whistle did not start.
                    Button(
                        onClick = { if (whistle) tools.stopWhistle() else tools.startWhistle(); whistle = !whistle },
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = if (whistle) ButtonDefaults.buttonColors(containerColor = Color(0xFFEF6C00)) else ButtonDefaults.buttonColors(),
                    ) { Text(if (whistle) "🔊 Düdüğü durdur" else "📢 Düdük sesi") }
                    // The torch flag is set only when `startTorchSos` returns true. A false result
                    // leaves the button off and points the user to the screen light.
                    Button(
                        onClick = {
                            if (torch) { tools.stopTorch(); torch = false }
                            else if (tools.startTorchSos()) torch = true
                            else Toast.makeText(context, "Fener bulunamadı; ekran fenerini kullan", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.weight(1f).height(64.dp),
                        colors = if (torch) ButtonDefaults.buttonColors(containerColor = Color(0xFFEF6C00)) else ButtonDefaults.buttonColors(),
                    ) { Text(if (torch) "🔦 Feneri durdur" else "🔦 Fener SOS (··· — — — ···)") }
                }

                // --- Ekran fenere dönsün ---
                FilledTonalButton({
                    // Both steps are needed: the flag composes the white overlay, while
                    // `setBrightness` raises the window brightness to full.
                    screenLight = true
                    setBrightness(context, true)
                }, Modifier.fillMaxWidth().height(52.dp)) { Text("💡 Ekranı fenere dönüştür (beyaz)") }

                // --- Faydalı bilgi ---
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("ℹ️ Bunlar neler?", style = MaterialTheme.typography.titleMedium)
                        Text("• SMS gönderirken koordinat metin olarak eklenir (crosshair harita QR'ı değil ama okunabilir + harita linki var). Alıcının uygulamasıyla doğrudan okunabilir bir konum için iyi çalışır; ESOGÜ de yolu bulmalı diye tavsiye edilir.", style = MaterialTheme.typography.bodySmall)
                        Text("• Köpek/vahşi hayvan için: hareketsiz kal veya yavaşça uzaklaş; düdük sesi insandan canavara yaklaşmanı sağlar.", style = MaterialTheme.typography.bodySmall)
                        Text("• Operatör sinyali varsa 112'den konumu eğitime aylakça söyle.", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(24.dp))
            }

            // Tam ekran beyaz fener (tıklayınca kapanır)
            if (screenLight) {
                // As the later child of the outer `Box`, this overlay draws on top of the
                // scrolling column and takes its taps. A tap hides it and returns brightness to
                // the system setting.
                Box(Modifier.fillMaxSize().background(Color.White).clickable { screenLight = false; setBrightness(context, false) },
                    contentAlignment = Alignment.BottomCenter) {
                    Text("Kapatmak için dokun", Modifier.padding(32.dp), color = Color(0xFF9E9E9E))
                }
            }
        }
    }
}

/**
 * This does nothing when `context` is not an `Activity`. `BRIGHTNESS_OVERRIDE_NONE` hands
 * brightness back to the user's system setting, and `BRIGHTNESS_OVERRIDE_FULL` forces maximum for
 * this window only.
 */
private fun setBrightness(context: Context, full: Boolean) {
    (context as? Activity)?.window?.let {
        val lp = it.attributes
        lp.screenBrightness = if (full) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        it.attributes = lp
    }
}

/**
 * Colors the text with `onErrorContainer` so it stays readable on the location card's
 * `errorContainer` background.
 */
@Composable
private fun LocationCardTextButton(text: String, onClick: () -> Unit) {
    TextButton(onClick) { Text(text, color = MaterialTheme.colorScheme.onErrorContainer) }
}
