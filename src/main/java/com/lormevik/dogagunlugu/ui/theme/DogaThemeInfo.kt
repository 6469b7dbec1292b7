/*
 * Bundles a selected palette with a dark-mode flag as one value.
 */
package com.lormevik.dogagunlugu.ui.theme

data class DogaThemeInfo(
    val palette: AppPalette,
    val isDark: Boolean
)
