/*
 * Wraps app content in a Material theme driven by stored settings: theme mode, palette id and
 * fullscreen flag are collected as Compose state, so a change to any of them recomposes the theme.
 * The mode resolves to a dark flag, which picks the palette's dark or light color scheme and is
 * passed with the palette through LocalDogaTheme so content can choose its own colors. The system
 * bars are updated in a side effect after composition.
 */
package com.lormevik.dogagunlugu.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.ThemeMode
import com.lormevik.dogagunlugu.ui.components.applySystemBars

/** Aktif palette + light/dark durumu (içerik bu üzerinden kendi rengini seçer). */
val LocalDogaTheme = staticCompositionLocalOf { DogaThemeInfo(Palettes.ORMAN, false) }

private val DogaShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun DogaGunluguTheme(content: @Composable () -> Unit) {
    val themeMode by SettingsRepository.themeMode.collectAsState()
    val paletteId by SettingsRepository.paletteId.collectAsState()
    val fullscreen by SettingsRepository.fullscreen.collectAsState()

    // SYSTEM follows the device's dark setting as read during composition, so it updates when that
    // setting changes.
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val palette = Palettes.byId(paletteId)
    val colorScheme = if (darkTheme) palette.dark else palette.light

    // Sistem çubukları temaya/tam-ekran tercihine uysun.
    val view = LocalView.current
    // Skipped in the layout preview, where the view is in edit mode; the safe cast also skips
    // contexts that are not an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars are re-applied whenever
        // darkTheme or fullscreen changes.
        SideEffect {
            (view.context as? Activity)?.let { activity ->
                applySystemBars(activity.window, view, darkTheme, fullscreen)
            }
        }
    }

    CompositionLocalProvider(LocalDogaTheme provides DogaThemeInfo(palette, darkTheme)) {
        MaterialTheme(colorScheme = colorScheme, shapes = DogaShapes, content = content)
    }
}
