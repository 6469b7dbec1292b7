/*
 * Builds a backup package for one route by collecting its markers plus the existing library notes
 * they link to, without duplicates, and passing them with the route to BackupManager.writePackage.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.MarkerEntity
import java.io.File

internal suspend fun exportRoutePackage(
    context: Context,
    routeId: Int
): File? {
    val app = context.applicationContext as DogaGunluguApp
    val dao = app.database.mapDao()

    // An unknown route id yields null and nothing is written.
    val route = dao.getRoute(routeId) ?: return null

    val markers = dao.getMarkersForRoute(routeId).toMutableList()

    val allLinks = dao.getAllLinksOnce()

    val noteIds = markers.map { it.id }.toSet()

    // Library notes linked from any of the route's markers
    val libraryNoteIds = allLinks
        .filter { it.noteId in noteIds }
        .map { it.libraryNoteId }
        .distinct()

    val linkedLibraryNotes = mutableListOf<MarkerEntity>()

    for (libraryNoteId in libraryNoteIds) {
        val linkedNote = dao.getMarker(libraryNoteId)

        // An id that getMarker cannot find is skipped rather than failing the export.
        if (linkedNote != null) {
            linkedLibraryNotes.add(linkedNote)
        }
    }

    for (linkedNote in linkedLibraryNotes) {
        // Compared by id, so a library note that is also one of the route's markers is written
        // once.
        val alreadyIncluded = markers.any { it.id == linkedNote.id }

        if (!alreadyIncluded) {
            markers.add(linkedNote)
        }
    }

    return BackupManager.writePackage(
        context,
        route.name,
        markers,
        listOf(route)
    )
}
