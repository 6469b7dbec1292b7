/*
 * Builds a GPX file for the route and shares it through ExternalApps with the GPX MIME type. If no
 * file comes back, the caller-supplied showMessage shows an error on the snackbar instead, using
 * the given scope.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lormevik.dogagunlugu.backup.GpxExporter
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.utils.ExternalApps
import kotlinx.coroutines.CoroutineScope

internal suspend fun shareGpx(
    context: Context,
    route: RouteEntity,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    showMessage: (CoroutineScope, SnackbarHostState, String) -> Unit,
) {
    val file = GpxExporter.exportRoute(context, route.id)
    if (file != null) {
        ExternalApps.shareFile(context, file, "application/gpx+xml", "GPX olarak paylaş")
    } else showMessage(scope, snackbar, "GPX oluşturulamadı")
}
