/*
 * Three theme options, whose ordinals follow their declaration order.
 */
package com.lormevik.dogagunlugu.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
