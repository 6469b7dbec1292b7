package com.lormevik.dogagunlugu.ui.components

/** Hakkında sayfası bölümü. */
internal class AboutSection(
    val emoji: String,
    val title: String,
    val lines: List<String>,
)
