/*
 * Wraps a single note's package export as a suspend callable, passing only the marker's id to
 * BackupManager.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import com.lormevik.dogagunlugu.backup.BackupManager
import com.lormevik.dogagunlugu.data.MarkerEntity

private class ExportNotePackageAction(
    private val context: Context,
    private val marker: MarkerEntity
) { suspend operator fun invoke() = BackupManager.exportNotePackage(context, marker.id) }
