/*
 * Holds one selectable theme: id, display name, swatch colour, light and dark schemes, and two
 * route colours as ARGB ints.
 */
package com.lormevik.dogagunlugu.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

data class AppPalette(
    val id: String,
    val name: String,
    val preview: Color,
    val light: ColorScheme,
    val dark: ColorScheme,
    val routeActive: Int,
    val routePast: Int
)
