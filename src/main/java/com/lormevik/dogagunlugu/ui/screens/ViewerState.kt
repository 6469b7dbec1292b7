/*
 * Immutable data holding a list of string entries and an integer index.
 */
package com.lormevik.dogagunlugu.ui.screens

internal data class ViewerState(val entries: List<String>, val index: Int)
