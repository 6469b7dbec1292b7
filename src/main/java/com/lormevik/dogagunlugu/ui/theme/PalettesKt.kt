/*
 * Expands compact lists of Long colours into full Material 3 ColorScheme objects for light and
 * dark mode, with each Long read by Color(Long) as 0xAARRGGBB. Roles a palette does not supply get
 * fixed values shared by every palette: onBackground, onSurface, the error colours and the
 * outlines. surface always equals background, and one of surfaceDim or surfaceBright reuses it
 * too.
 */
package com.lormevik.dogagunlugu.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * onPrimary, onSecondary and onTertiary are hard-coded to white here, so callers pass only the
 * three container text colours. surfaceBright reuses background and surfaceDim reuses cHighest.
 */
@Suppress("LongParameterList")
internal fun light(
    primary: Long, primaryContainer: Long, onPrimaryContainer: Long,
    secondary: Long, secondaryContainer: Long, onSecondaryContainer: Long,
    tertiary: Long, tertiaryContainer: Long, onTertiaryContainer: Long,
    background: Long, surfaceVariant: Long, cLowest: Long, cLow: Long, c: Long, cHigh: Long, cHighest: Long
) = lightColorScheme(
    primary = Color(primary),
    onPrimary = Color.White,
    primaryContainer = Color(primaryContainer),
    onPrimaryContainer = Color(onPrimaryContainer),
    secondary = Color(secondary),
    onSecondary = Color.White,
    secondaryContainer = Color(secondaryContainer),
    onSecondaryContainer = Color(onSecondaryContainer),
    tertiary = Color(tertiary),
    onTertiary = Color.White,
    tertiaryContainer = Color(tertiaryContainer),
    onTertiaryContainer = Color(onTertiaryContainer),
    background = Color(background),
    onBackground = Color(0xFF1B1C18),
    surface = Color(background),
    onSurface = Color(0xFF1B1C18),
    surfaceVariant = Color(surfaceVariant),
    onSurfaceVariant = Color(0xFF45483F),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF76786E),
    outlineVariant = Color(0xFFC6C8BB),
    surfaceDim = Color(cHighest),
    surfaceBright = Color(background),
    surfaceContainer = Color(c),
    surfaceContainerLow = Color(cLow),
    surfaceContainerLowest = Color(cLowest),
    surfaceContainerHigh = Color(cHigh),
    surfaceContainerHighest = Color(cHighest)
)

/**
 * Unlike light, this takes onPrimary, onSecondary and onTertiary explicitly, which makes 19
 * parameters, and the dim and bright mapping is swapped: surfaceDim reuses background while
 * surfaceBright reuses cHighest. The parameter order must match the positional literals in
 * Palettes.
 */
@Suppress("LongParameterList")
internal fun dark(
    primary: Long, onPrimary: Long, primaryContainer: Long, onPrimaryContainer: Long,
    secondary: Long, onSecondary: Long, secondaryContainer: Long, onSecondaryContainer: Long,
    tertiary: Long, onTertiary: Long, tertiaryContainer: Long, onTertiaryContainer: Long,
    background: Long, surfaceVariant: Long, cLowest: Long, cLow: Long, c: Long, cHigh: Long, cHighest: Long
) = darkColorScheme(
    primary = Color(primary),
    onPrimary = Color(onPrimary),
    primaryContainer = Color(primaryContainer),
    onPrimaryContainer = Color(onPrimaryContainer),
    secondary = Color(secondary),
    onSecondary = Color(onSecondary),
    secondaryContainer = Color(secondaryContainer),
    onSecondaryContainer = Color(onSecondaryContainer),
    tertiary = Color(tertiary),
    onTertiary = Color(onTertiary),
    tertiaryContainer = Color(tertiaryContainer),
    onTertiaryContainer = Color(onTertiaryContainer),
    background = Color(background),
    onBackground = Color(0xFFE2E3DC),
    surface = Color(background),
    onSurface = Color(0xFFE2E3DC),
    surfaceVariant = Color(surfaceVariant),
    onSurfaceVariant = Color(0xFFC3C8BD),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF8D9288),
    outlineVariant = Color(0xFF434840),
    surfaceDim = Color(background),
    surfaceBright = Color(cHighest),
    surfaceContainer = Color(c),
    surfaceContainerLow = Color(cLow),
    surfaceContainerLowest = Color(cLowest),
    surfaceContainerHigh = Color(cHigh),
    surfaceContainerHighest = Color(cHighest)
)
