/*
 * Renders a row of buttons that start directions to a latitude and longitude in Google Maps or
 * Yandex, plus a map icon button that opens a generic geo chooser. Each app button shows that
 * app's own icon when the package manager can load it, and a generic map vector otherwise. Icon
 * lookups are remembered, so recomposition does not rebuild the bitmaps.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.lormevik.dogagunlugu.utils.ExternalApps

@Composable
private fun rememberInstalledAppIcon(packages: List<String>): ImageBitmap? {
    val ctx = LocalContext.current
    // Keyed on the list, and lists compare by content, so a fresh listOf with the same names on
    // each recomposition still reuses the cached result.
    return remember(packages) {
        val pm = ctx.packageManager
        // First installed package wins; missing packages are skipped
        packages.firstNotNullOfOrNull { pkg ->
            try {
                // Throws for a package that is not installed; the catch maps that to null so the
                // next candidate is tried, and a null result overall selects the fallback icon.
                val drawable = pm.getApplicationIcon(pkg)
                // Always rasterized to 96x96 pixels, whatever the drawable's own size.
                drawable.toBitmap(96, 96).asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
    }
}

@Composable
fun ExternalMapButtons(
    lat: Double,
    lng: Double,
    label: String?,
    modifier: Modifier = Modifier
) {
    val ctx      = LocalContext.current
    val gmIcon   = rememberInstalledAppIcon(listOf("com.google.android.apps.maps"))
    // The navigator package is checked first, so its icon wins when both apps are installed.
    val ymIcon   = rememberInstalledAppIcon(listOf("ru.yandex.yandexnavi","ru.yandex.yandexmaps"))

    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppButton(
            text = "Google",
            icon = gmIcon,
            onClick = { ExternalApps.directionsGoogle(ctx, lat, lng) }
        )
        AppButton(
            text = "Yandex",
            icon = ymIcon,
            onClick = { ExternalApps.directionsYandex(ctx, lat, lng) }
        )
        // A null label falls back to "Konum".
        IconButton(onClick = { ExternalApps.openGeoChooser(ctx, lat, lng, label ?: "Konum") }) {
            Icon(Icons.Default.Map, contentDescription = null)
        }
    }
}

@Composable
private fun AppButton(text: String, icon: ImageBitmap?, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(12.dp, 6.dp)) {
        if (icon != null) Image(icon, null, Modifier.size(20.dp))
        else Icon(Icons.Default.Map, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text)
    }
}
