/*
 * Tool actions, each pairing an emoji with a Turkish display title.
 */
package com.lormevik.dogagunlugu.ui.components

/**
 * Declaration order sets each entry's ordinal and the order of values().
 */
enum class ToolAction(val emoji: String, val title: String) {
    PLAN_ROUTE("✏️", "Rota planla"),
    DRAW_AREA_PEN("🖊️", "Alan çiz (kalemle)"),
    DRAW_AREA_POINTS("📐", "Alan çiz (nokta nokta)"),
    MEASURE("📏", "Mesafe / alan ölç"),
    AREAS("🛡️", "Alanlarım ve alan bekçisi"),
    SOS("🆘", "SOS / acil durum")
}
