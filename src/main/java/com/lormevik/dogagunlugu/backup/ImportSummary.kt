/*
 * Holds the per-kind added, updated and skipped counts from one import, plus the media file count
 * and the full-backup flag.
 */
package com.lormevik.dogagunlugu.backup

data class ImportSummary(
    val notesAdded: Int,
    val notesUpdated: Int,
    val notesSkipped: Int,
    val routesAdded: Int,
    val routesUpdated: Int,
    val routesSkipped: Int,
    val mediaFiles: Int,
    val isFullBackup: Boolean,
)
