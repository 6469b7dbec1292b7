/*
 * Opens the given navigation drawer, suspending while DrawerState animates it open.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
