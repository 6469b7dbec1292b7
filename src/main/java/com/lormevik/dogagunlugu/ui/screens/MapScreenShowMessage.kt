package com.lormevik.dogagunlugu.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows a short message in the map screen's snackbar without blocking the caller. */
internal fun mapScreenShowMessage(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    scope.launch { snackbar.showSnackbar(text) }
}

internal fun showMessage(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) =
    mapScreenShowMessage(scope, snackbar, text)
