/*
 * Defines four tab values, each paired with a fixed title string.
 */
package com.lormevik.dogagunlugu.ui.components

enum class FeedTab(val title: String) { ALL("Tümü"), FIELD("Saha Notları"), ROUTES("Rotalar"), LIBRARY("Kütüphane") }
