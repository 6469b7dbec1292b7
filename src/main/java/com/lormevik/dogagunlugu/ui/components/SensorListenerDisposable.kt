/*
 * Unregisters the compass listener from all of its sensors when its Compose effect is disposed; a
 * null sensor manager makes this a no-op.
 */
package com.lormevik.dogagunlugu.ui.components

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

/** Pusula sensör kaydı dispose. */
internal class SensorListenerDisposable(
    private val sensorManager: SensorManager?,
    private val listener: CompassSensorListener,
) : DisposableEffectResult {
    override fun dispose() { sensorManager?.unregisterListener(listener) }
}
