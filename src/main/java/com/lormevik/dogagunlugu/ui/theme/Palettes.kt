/*
 * Defines the four built-in palettes, each with a light and a dark Material scheme built by the
 * positional light and dark helpers, plus route colours stored as Int. ALL fixes their order, and
 * byId maps a stored id back to a palette, falling back to ORMAN so an unknown id still yields a
 * usable theme.
 */
package com.lormevik.dogagunlugu.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette literals pass colours by position: light takes 16 values (primary, secondary and
 * tertiary triples, then background, surfaceVariant and five container tones) and dark takes 19,
 * adding onPrimary, onSecondary and onTertiary, so one missing value shifts every later role.
 * Route colours are narrowed with toInt, which keeps the low 32 bits, so the 0xFF alpha lands in
 * the sign bit.
 */
object Palettes {

    // ---- Orman (varsayılan) ----
    val ORMAN = AppPalette(
        "orman", "Orman", Color(0xFF2D6A4F),
        light(
            0xFF2D6A4F, 0xFFB7E4C7, 0xFF0B2B1E, 0xFF7A5C3E, 0xFFEBDCC9, 0xFF2C1E10,
            0xFFB5541A, 0xFFFFDCC4, 0xFF3A1700,
            0xFFF6F3EC, 0xFFE3E3D7, 0xFFFFFFFF, 0xFFF9F7F1, 0xFFF1EEE6, 0xFFEBE8E0, 0xFFE5E2DA
        ),
        dark(
            0xFF95D5B2, 0xFF00391F, 0xFF1B4332, 0xFFB7E4C7,
            0xFFD4B48C, 0xFF3D2B14, 0xFF56412A, 0xFFF1DFC6,
            0xFFF4A261, 0xFF4A2400, 0xFF7A3B0E, 0xFFFFDCC4,
            0xFF101A14, 0xFF434840,
            0xFF0B140F, 0xFF18221B, 0xFF1C271F, 0xFF26312A, 0xFF313C34
        ),
        routeActive = 0xFFFF6D00.toInt(),
        routePast = 0xFFC2185B.toInt()
    )

    // ---- Sonbahar ----
    val SONBAHAR = AppPalette(
        "sonbahar", "Sonbahar", Color(0xFF9A4A15),
        light(
            0xFF9A4A15, 0xFFFFDBC8, 0xFF341000, 0xFF4C662B, 0xFFCDEDA3, 0xFF102000,
            0xFF7D5260, 0xFFFFD8E4, 0xFF31111D,
            0xFFFBF5EE, 0xFFEFE0D5, 0xFFFFFFFF, 0xFFFDF8F2, 0xFFF5EEE7, 0xFFEFE8E1, 0xFFE9E2DB
        ),
        dark(
            0xFFFFB68D, 0xFF552100, 0xFF773310, 0xFFFFDBC8,
            0xFFB1D18A, 0xFF1F3701, 0xFF354E16, 0xFFCDEDA3,
            0xFFEFB8C8, 0xFF4A2532, 0xFF633B48, 0xFFFFD8E4,
            0xFF19120D, 0xFF52443B,
            0xFF130D08, 0xFF221A14, 0xFF261E18, 0xFF312822, 0xFF3C332C
        ),
        routeActive = 0xFFE53935.toInt(),
        routePast = 0xFF6A1B9A.toInt()
    )

    // ---- Göl ----
    val GOL = AppPalette(
        "gol", "Göl", Color(0xFF00696E),
        light(
            0xFF00696E, 0xFFA8EDF0, 0xFF002022, 0xFF4A6365, 0xFFCCE8EA, 0xFF051F21,
            0xFF4B5C92, 0xFFDBE1FF, 0xFF03174B,
            0xFFF3F8F8, 0xFFDAE4E5, 0xFFFFFFFF, 0xFFF6FBFB, 0xFFEDF2F2, 0xFFE7ECEC, 0xFFE1E6E6
        ),
        dark(
            0xFF80D4D9, 0xFF003739, 0xFF004F53, 0xFFA8EDF0,
            0xFFB0CBCE, 0xFF1B3436, 0xFF324B4D, 0xFFCCE8EA,
            0xFFB4C5FF, 0xFF1B2D61, 0xFF334478, 0xFFDBE1FF,
            0xFF0E1415, 0xFF3F4849,
            0xFF090F10, 0xFF161D1D, 0xFF1A2121, 0xFF252B2B, 0xFF2F3636
        ),
        routeActive = 0xFFFF6D00.toInt(),
        routePast = 0xFF1565C0.toInt()
    )

    // ---- Funda ----
    val FUNDA = AppPalette(
        "funda", "Funda", Color(0xFF7A4D7E),
        light(
            0xFF7A4D7E, 0xFFFFD6FE, 0xFF300936, 0xFF6B5869, 0xFFF4DBEF, 0xFF251624,
            0xFF2E6A44, 0xFFB2F1C1, 0xFF00210E,
            0xFFFBF6F8, 0xFFECDFE8, 0xFFFFFFFF, 0xFFFDF8FA, 0xFFF5EFF2, 0xFFEFE9EC, 0xFFE9E3E6
        ),
        dark(
            0xFFEAB4EC, 0xFF47204D, 0xFF603665, 0xFFFFD6FE,
            0xFFD8BFD3, 0xFF3B2B39, 0xFF534150, 0xFFF4DBEF,
            0xFF96D5A6, 0xFF00391C, 0xFF12512E, 0xFFB2F1C1,
            0xFF171216, 0xFF4D444C,
            0xFF110D11, 0xFF1F1A1E, 0xFF231E22, 0xFF2E282D, 0xFF393337
        ),
        routeActive = 0xFFFF6D00.toInt(),
        routePast = 0xFF00897B.toInt()
    )

    /**
     * byId scans this list front to back, so if two entries shared an id the earlier one would
     * win.
     */
    val ALL: List<AppPalette> = listOf(ORMAN, SONBAHAR, GOL, FUNDA)

    /**
     * Matching is exact and case-sensitive: byId("gol") returns GOL, while byId("Gol") matches
     * nothing and returns ORMAN.
     */
    fun byId(id: String): AppPalette = ALL.firstOrNull { it.id == id } ?: ORMAN
}
