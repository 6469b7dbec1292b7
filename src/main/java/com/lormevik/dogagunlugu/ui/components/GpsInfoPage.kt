/*
 * Shows a full-screen page of live compass, level, barometer, location, sun and satellite
 * readings, with a drawn compass dial. GpsInfoPage keeps each reading in remembered Compose state
 * that is filled by callbacks. A location listener is tied to the permission result, sensor
 * listeners are registered once, and a one-time weather request supplies a sea-level pressure.
 * Each recomposition derives the shown values from this state: true heading from declination, and
 * barometric altitude from a chosen reference pressure. Each DisposableEffect returns an object
 * that receives its manager and listener.
 */
package com.lormevik.dogagunlugu.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.utils.CoordFormat
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.SunCalc
import com.lormevik.dogagunlugu.utils.Weather
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** Standart deniz seviyesi basıncı (hPa); kalibrasyon ve hava verisi yoksa kullanılır. */
private const val STANDARD_P0 = 1013.25f

/**
 * Pusula ve GPS: pusula (coğrafi/manyetik kuzey, sapma), su terazisi, barometre, konum (ondalık,
 * DMS, UTM; doğruluk, rakım, hız, yön), güneş doğuş/batış ve uydular (GnssDetails).
 */
@OptIn(ExperimentalPermissionsApi::class)
@SuppressLint("MissingPermission")
@Composable
fun GpsInfoPage(onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val permission = rememberMultiplePermissionsState(
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    )
    // Only the first listed permission, fine location, is checked, so a coarse-only grant counts
    // as not granted.
    val granted = permission.permissions.first().status.isGranted
    val location = remember { mutableStateOf<Location?>(null) }
    val magneticHeading = remember { mutableStateOf<Float?>(null) }
    val pitch = remember { mutableFloatStateOf(0f) }
    val roll = remember { mutableFloatStateOf(0f) }
    val magneticStrength = remember { mutableStateOf(0f) }
    val pressure = remember { mutableStateOf(0f) }
    // Starts at HIGH, so the low-accuracy warning stays hidden until the sensor listener reports a
    // lower accuracy.
    val sensorAccuracy = remember { mutableIntStateOf(SensorManager.SENSOR_STATUS_ACCURACY_HIGH) }
    val weatherP0 = remember { mutableStateOf<Double?>(null) }
    // A value of zero or below means the user has not calibrated, and the pressure choice below
    // falls through to weather or standard.
    val baroP0 by SettingsRepository.baroP0.collectAsState()
    val gnss = rememberGnssSnapshot()

    // Konum: son bilinen konumla başlar, GPS güncellemeleriyle tazelenir.
    DisposableEffect(granted) {
        // Keyed on granted, so granting permission later disposes the old effect and runs this one
        // again, which then registers the listener.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { location.value = it }
        if (granted) {
            try {
                // Uses the newest last-known fix across all enabled providers, by fix time; it
                // stays null when no provider has one.
                location.value = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
                // GPS provider only, one update per second at most, and no minimum distance, so
                // every fix reaches the state.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
            } catch (_: Exception) {}
        }
        // The returned object is this effect's disposal result. It is built even when permission
        // is missing and no updates were requested.
        LocationListenerDisposable(lm, listener)
    }
    // Pusula, terazi ve barometre sensörleri.
    DisposableEffect(Unit) {
        // The safe cast gives null when there is no sensor service; the sm?. calls then skip all
        // registration.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val listener = CompassSensorListener(
            FloatArray(9), FloatArray(3), Ref.ObjectRef<Float?>(), magneticHeading, pitch, roll,
            magneticStrength, pressure, sensorAccuracy,
        )
        for (type in listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE)) {
            // A sensor type the device lacks is skipped, so with no pressure sensor the pressure
            // stays 0f.
            sm?.getDefaultSensor(type)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        }
        SensorListenerDisposable(sm, listener)
    }
    // Barometrik rakım için hava durumunun deniz seviyesi basıncı (ilk konumda bir kez).
    val loc = location.value
    // Keyed on whether a location exists, so it runs when the first fix arrives and is not
    // restarted by later fixes.
    LaunchedEffect(loc != null) {
        if (loc != null) updateWeatherP0({ lat, lng -> Weather.current(lat, lng)?.pressure }, loc, weatherP0)
    }

    FullScreenPage("Pusula ve GPS", onBack, "Yön, konum, uydular ve güneş", onClose) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ---- pusula ----
            val declination = loc?.let {
                // Declination is the angle between magnetic and true north at this place and time.
                // It is null until a location exists.
                GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(), Geo.altitudeOf(it).toFloat(), it.time).declination
            }
            val magnetic = magneticHeading.value
            // Wraps to 0..360 even for negative sums, since Kotlin's % keeps the sign. For
            // example, 350 + 15 = 365 gives 5, and 2 + (−5) = −3 gives 357.
            val trueHeading = magnetic?.let { ((it + (declination ?: 0f)) % 360f + 360f) % 360f }
            Text("Pusula", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // A null heading means no heading value has arrived yet.
            if (trueHeading == null) {
                Text("Pusula sensörü yok veya bekleniyor", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                CompassDial(trueHeading, Modifier.align(Alignment.CenterHorizontally).size(160.dp))
                Text("${trueHeading.roundToInt()}° ${Weather.windDirName(trueHeading.roundToInt())}" +
                    (if (declination != null) " (coğrafi kuzey)" else " (manyetik)"), style = MaterialTheme.typography.titleMedium)
                Text("Manyetik: ${magnetic.roundToInt()}°" +
                    (declination?.let { " • Manyetik sapma ${"%+.1f".format(Locale.US, it)}°" } ?: "") +
                    " • Alan ${magneticStrength.value.roundToInt()} µT", style = MaterialTheme.typography.bodySmall)
                // The check uses <=, so a LOW or UNRELIABLE status shows the figure-eight
                // calibration hint.
                if (sensorAccuracy.intValue <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                    Text("Pusula doğruluğu düşük: telefonu havada 8 çizerek kalibre et", color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                Text("Su terazisi: eğim ${pitch.floatValue.roundToInt()}° • yatış ${roll.floatValue.roundToInt()}°",
                    style = MaterialTheme.typography.bodySmall)
            }

            // ---- barometre ----
            Text("Barometre", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            val hPa = pressure.value
            // The barometer section reads 0f (no pressure sensor, or no reading yet) as "no
            // sensor".
            if (hPa <= 0f) {
                Text("Bu telefonda basınç sensörü yok", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // A calibrated value wins, then weather pressure, then standard. For example, with
                // p0 = 1013.25 and 900 hPa measured, getAltitude gives about 989 m.
                val p0 = baroP0.takeIf { it > 0f } ?: weatherP0.value?.toFloat() ?: STANDARD_P0
                Text("${"%.1f".format(Locale.US, hPa)} hPa • barometrik rakım ≈ ${SensorManager.getAltitude(p0, hPa).roundToInt()} m")
                // The label names the source in the same order as the p0 choice above.
                Text("Deniz seviyesi basıncı ${"%.1f".format(Locale.US, p0)} hPa (" + when {
                    baroP0 > 0f -> "kalibre edildi"
                    weatherP0.value != null -> "hava durumundan"
                    else -> "standart"
                } + ")", style = MaterialTheme.typography.bodySmall)
                // The button appears only once weather pressure has arrived. Pressing it stores
                // that value, so the "kalibre edildi" branch is used afterwards.
                weatherP0.value?.let { w ->
                    OutlinedButton(onClick = { SettingsRepository.setBaroP0(w.toFloat()) }) { Text("Hava durumundan kalibre et") }
                }
            }

            // ---- konum ----
            Text("Konum", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            if (!granted) {
                Text("Konum izni verilmedi", color = MaterialTheme.colorScheme.error)
                // Requests both location permissions. A grant changes granted, which restarts the
                // location effect.
                OutlinedButton(onClick = { permission.launchMultiplePermissionRequest() }) { Text("Konum izni ver") }
            } else if (loc == null) Text("GPS konumu bekleniyor… açık alana çık", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else {
                Text(Geo.formatLatLng(loc.latitude, loc.longitude), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
                Text(CoordFormat.dms(loc.latitude, loc.longitude), fontFamily = FontFamily.Monospace)
                Text("UTM ${CoordFormat.utm(loc.latitude, loc.longitude)}", fontFamily = FontFamily.Monospace)
                Text(listOfNotNull(
                    loc.takeIf { it.hasAccuracy() }?.let { "Doğruluk ±${it.accuracy.toInt()} m" },
                    loc.takeIf { it.hasAltitude() }?.let { "Rakım ${it.altitude.roundToInt()} m" },
                    loc.takeIf { it.hasSpeed() }?.let { "Hız ${"%.1f".format(Locale.US, it.speed * 3.6f)} km/sa" },
                    loc.takeIf { it.hasBearing() }?.let { "Yön ${it.bearing.roundToInt()}° ${Weather.windDirName(it.bearing.roundToInt())}" },
                    Geo.formatDateShort(loc.time),
                ).joinToString(" • "), style = MaterialTheme.typography.bodySmall)

                // ---- güneş ----
                val now = System.currentTimeMillis()
                // Sun times are worked out for the current moment at the fix. A null sunrise or
                // sunset shows as "—".
                val sun = SunCalc.sunTimes(now, loc.latitude, loc.longitude)
                Text("Güneş", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text("🌅 Doğuş ${sun.sunrise?.let { Weather.hour(it) } ?: "—"} • 🌇 Batış ${sun.sunset?.let { Weather.hour(it) } ?: "—"}")
                // Remaining daylight appears only between sunrise and sunset. A null sunrise
                // counts as 0, which leaves only the sunset-in-the-future test.
                sun.sunset?.takeIf { it > now && (sun.sunrise ?: 0L) < now }?.let {
                    Text("Kalan gün ışığı: ${Geo.formatDurationLong(it - now)}", style = MaterialTheme.typography.bodySmall)
                }
            }

            // ---- uydular ----
            Text("Uydular", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Satellite details come from the snapshot remembered at the top of the page.
            GnssDetails(gnss)
        }
    }
}

/** Kadran: kırmızı uç kuzeyi gösterir; telefonun yönü [heading] kadar döndürülür. */
@Composable
private fun CompassDial(heading: Float, modifier: Modifier) {
    val ring = MaterialTheme.colorScheme.outline
    val south = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier) {
        // The radius is half the smaller side. The ring is inset 2dp so its 2dp stroke stays
        // inside the canvas.
        val r = size.minDimension / 2
        drawCircle(ring, r - 2.dp.toPx(), style = Stroke(2.dp.toPx()))
        // The needle turns by minus the heading around the centre. Facing east (90°), the red
        // north end points left, toward real north.
        rotate(-heading) {
            drawLine(Color(0xFFC62828), center, Offset(center.x, center.y - r * 0.8f), strokeWidth = 6.dp.toPx())
            drawLine(south, center, Offset(center.x, center.y + r * 0.8f), strokeWidth = 6.dp.toPx())
        }
    }
}
