/*
 * Counts the notes and routes an import added, updated or skipped, and carries the orphanMedia
 * strings alongside.
 */
package com.lormevik.dogagunlugu.data

class ImportApplyResult(
    val notesAdded: Int, val notesUpdated: Int, val notesSkipped: Int,
    val routesAdded: Int, val routesUpdated: Int, val routesSkipped: Int,
    val orphanMedia: List<String>
)
