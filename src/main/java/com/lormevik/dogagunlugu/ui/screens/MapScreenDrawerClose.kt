/*
 * Suspends while closing the given drawer, returning once closing finishes.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun mapScreenDrawerClose(drawerState: DrawerState) = drawerState.close()
