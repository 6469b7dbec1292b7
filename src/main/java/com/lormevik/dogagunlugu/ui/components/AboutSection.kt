package com.lormevik.dogagunlugu.ui.components

/** Hakkında sayfası bölümü. */
private class AboutSection(
    val emoji: String,
    val title: String,
    val lines: List<String>,
)
