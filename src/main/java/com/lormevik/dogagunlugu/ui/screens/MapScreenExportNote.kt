/*
 * Exports the given marker as a note package by id through BackupManager and returns its File or
 * null.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.MarkerEntity
import java.io.File

internal suspend fun exportNote(context: Context, marker: MarkerEntity): File? {
    return BackupManager.exportNotePackage(context, marker.id)
}
