/*
 * Exports the given area's package by id through BackupManager and returns its File or null.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.AreaEntity
import java.io.File

internal suspend fun exportArea(context: Context, area: AreaEntity): File? {
    return BackupManager.exportAreaPackage(context, area.id)
}
