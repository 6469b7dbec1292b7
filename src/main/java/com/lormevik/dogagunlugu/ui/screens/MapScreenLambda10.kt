/*
 * Turns a one-argument Int callback into a class. It keeps the screen values and state objects
 * captured at construction, and on each call passes them, together with the received Int, to
 * mapScreenLambda766.
 */
package com.lormevik.dogagunlugu.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.accompanist.permissions.MultiplePermissionsState
import kotlinx.coroutines.CoroutineScope

// MapScreen'deki Int alan lambdanin sinif karsiligi.
internal class MapScreenLambda10(
    private val name: String,
    private val planMode: Boolean,
    private val planName: MutableState<String>,
    private val busy: MutableState<Pair<String, String>?>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val isOnline: Boolean,
    private val permissions: MultiplePermissionsState,
    private val context: Context,
) : Function1<Int, Unit> {
    /**
     * Plain values such as name, planMode and isOnline are fixed when the object is built, while
     * the MutableState fields still point to the shared state objects.
     */
    override fun invoke(p1: Int) {
        mapScreenLambda766(name, planMode, planName, busy, scope, snackbar, isOnline, permissions, context, p1)
    }
}
