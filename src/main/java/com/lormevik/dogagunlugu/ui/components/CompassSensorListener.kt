/*
 * Turns rotation-vector, magnetic-field and pressure sensor events into Compose state for a
 * compass display. Rotation events yield a smoothed heading plus pitch and roll in degrees, field
 * events yield the total field strength, and pressure readings pass straight through. The
 * caller-owned rotation and orientation arrays are reused as scratch space on each event, and the
 * smoothed holder keeps the last heading between events.
 */
package com.lormevik.dogagunlugu.ui.components

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

/** Manyetik pusula sensör dinleyicisi (TYPE_ROTATION_VECTOR + TYPE_MAGNETIC_FIELD + TYPE_PRESSURE). */
internal class CompassSensorListener(
    private val rotation: FloatArray,
    private val orientation: FloatArray,
    private val smoothed: Ref.ObjectRef<Float?>,
    private val magneticHeading: MutableState<Float?>,
    private val pitch: MutableFloatState,
    private val roll: MutableFloatState,
    private val magneticStrength: MutableState<Float>,
    private val pressure: MutableState<Float>,
    private val sensorAccuracy: MutableIntState,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        try {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    SensorManager.getRotationMatrixFromVector(rotation, event.values)
                    SensorManager.getOrientation(rotation, orientation)
                    // Azimuth in radians becomes degrees in the range 0 to 360, so -90 degrees
                    // gives 270.
                    val rawHeading = ((Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f)
                    val prev = smoothed.element
                    val a = 0.25f
                    // The first reading is taken as is; each later one moves the heading a quarter
                    // of the way toward the new reading.
                    val newSmoothed = if (prev == null) rawHeading
                    else {
                        // The difference is wrapped into -180..180 so smoothing takes the short
                        // way round: from 350 to 10 the diff is -340, wrapped to 20, giving 355.
                        var diff = rawHeading - prev
                        if (diff > 180f) diff -= 360f
                        if (diff < -180f) diff += 360f
                        val n = prev + a * diff
                        (n + 360f) % 360f
                    }
                    smoothed.element = newSmoothed
                    magneticHeading.value = smoothed.element
                    pitch.floatValue = Math.toDegrees(orientation[1].toDouble()).toFloat()
                    roll.floatValue = Math.toDegrees(orientation[2].toDouble()).toFloat()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    val x = event.values[0]; val y = event.values[1]; val z = event.values[2]
                    // Magnitude of the three-axis field vector.
                    magneticStrength.value = sqrt(x * x + y * y + z * z)
                }
                Sensor.TYPE_PRESSURE -> {
                    pressure.value = event.values[0]
                }
            }
        } catch (ignored: Exception) {}
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD ||
            sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            // Only field and rotation sensors update the shared accuracy value, so pressure
            // accuracy is ignored.
            sensorAccuracy.intValue = accuracy
        }
    }
}
