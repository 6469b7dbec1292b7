/*
 * Holds count totals for a backup: notes, routes, points, media files and missing media.
 */
package com.lormevik.dogagunlugu.backup

data class BackupSummary(
    val notes: Int,
    val routes: Int,
    val points: Int,
    val mediaFiles: Int,
    val missingMedia: Int,
)
