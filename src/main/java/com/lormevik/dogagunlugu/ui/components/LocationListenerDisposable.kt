/*
 * Stops GPS updates for one listener when the Compose effect that registered it is disposed.
 */
package com.lormevik.dogagunlugu.ui.components

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult

/** GPS güncelleme listener'ı dispose. */
internal class LocationListenerDisposable(
    private val locationManager: LocationManager,
    private val listener: LocationListener,
) : DisposableEffectResult {
    /**
     * Exceptions raised while removing updates are swallowed.
     */
    override fun dispose() { try { locationManager.removeUpdates(listener) } catch (_: Exception) {} }
}
