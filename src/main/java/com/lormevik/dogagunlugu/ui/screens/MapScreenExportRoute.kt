/*
 * Exports the given route's package by id through BackupManager; the function is private to this
 * file.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.RouteEntity
import java.io.File

private suspend fun exportRoute(context: Context, route: RouteEntity): File? {
    return BackupManager.exportRoutePackage(context, route.id)
}
