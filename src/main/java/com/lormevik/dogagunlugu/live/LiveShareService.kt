/*
 * Runs live location sharing as a foreground location service until an expiry time, posting pings
 * to the server. A start command promotes the service to the foreground and subscribes to fused
 * location fixes on the main looper. Each usable fix is stored and may sample the rotation sensor
 * for one second to get a heading; maybeSend then decides whether to post a ping on the IO scope.
 * The ping reply can end sharing, move the expiry, raise a safety prompt or trigger a notification
 * poll. The companion flows publish state to the rest of the app.
 */
package com.lormevik.dogagunlugu.live

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.R
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.SyncEngine
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Foreground service for live location sharing.
 * Sends a location ping at most every 10 s, only when required
 * (first send, ≥10 m movement, a heading change > 15° from the last
 * shared heading, or a 2-minute heartbeat). A persistent notification
 * with a Stop action is always visible.
 */
class LiveShareService : Service(), SensorEventListener {

    /**
     * SupervisorJob keeps one failed ping from cancelling the scope for later pings; the scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    private var callback: LocationCallback? = null

    private var sensorManager: SensorManager? = null
    private var rotation: Sensor? = null
    /**
     * Latest fix that passed the accuracy filter; maybeSend reads it and returns early while it is
     * null.
     */
    private var pending: Location? = null
    /**
     * Set either by the rotation sensor or by GPS bearing; it keeps its previous value when
     * neither updates it.
     */
    private var heading: Float? = null
    @Volatile private var lastLat = 0.0
    @Volatile private var lastLng = 0.0
    @Volatile private var lastHeading: Float? = null
    @Volatile private var lastSendTs = 0L
    @Volatile private var sending = false
    /**
     * Id of the safety incident already prompted, so each incident id is prompted at most once
     * while the service lives.
     */
    private var safetyWarnedId: String? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        AccountStore.init(applicationContext)
        fused = LocationServices.getFusedLocationProviderClient(this)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        rotation = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Canlı konum paylaşımı",
                    NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                scope.launch { try { ApiClient.post("/live/stop") } catch (_: Exception) {} }
                shutdown(); return START_NOT_STICKY
            }
            // Defaults to 8 h (8 × 3,600,000 ms). Any other action, including the null intent of a
            // sticky restart, keeps the current expiresAt.
            ACTION_START -> expiresAt.value =
                intent!!.getLongExtra(EXTRA_EXPIRES, System.currentTimeMillis() + 8 * 3_600_000L)
        }
        // An expiry that has passed, or is still 0 after a process restart, is replaced with one
        // hour from now.
        if (expiresAt.value <= System.currentTimeMillis())
            expiresAt.value = System.currentTimeMillis() + 3_600_000L
        // Location updates are only requested once startForeground succeeded; if it throws, the
        // service stops itself.
        if (!goForeground()) { shutdown(); return START_NOT_STICKY }
        running.value = true
        requestUpdates()
        // START_STICKY lets the system recreate the service with a null intent, which skips the
        // when block above.
        return START_STICKY
    }

    private fun goForeground(): Boolean = try {
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // From Android Q the location foreground type is passed explicitly.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, n)
        true
    } catch (_: Exception) { false }

    private fun buildNotification(): Notification {
        val end = SimpleDateFormat("HH:mm", Locale("tr")).format(Date(expiresAt.value))
        // The request codes 1300 and 1301 keep the open and stop PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes their extras on rebuild.
        val open = PendingIntent.getActivity(this, 1300,
            Intent(this, MainActivity::class.java).putExtra("dg_open", "live")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1301,
            Intent(this, LiveShareService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Empty until the first successful ping sets lastSentAt.
        val ago = if (lastSentAt.value > 0)
            " • son gönderim ${SimpleDateFormat("HH:mm", Locale("tr")).format(Date(lastSentAt.value))}" else ""
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.doga_ic_stat_tree)
            .setContentTitle("📡 Canlı konum paylaşılıyor")
            .setContentText("Bitiş $end$ago")
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Durdur", stop)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun requestUpdates() {
        // Makes repeated start commands harmless: only one callback is ever registered until
        // shutdown clears it.
        if (callback != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) { shutdown(); return }
        // Asks for a fix every 20 s but accepts them as often as every 10 s, matching the send
        // gate in maybeSend.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 20_000L)
            .setMinUpdateIntervalMillis(10_000L).build()
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { onLocation(it) }
            }
        }
        // Permission can be revoked between the check and this call, which surfaces as
        // SecurityException.
        try { fused.requestLocationUpdates(req, callback!!, Looper.getMainLooper()) }
        catch (_: SecurityException) { shutdown() }
    }

    private fun onLocation(loc: Location) {
        // Expiry is enforced when a fix arrives, not by a timer, so sharing ends at the first fix
        // after expiresAt.
        if (System.currentTimeMillis() > expiresAt.value) { shutdown(); return }
        if (loc.hasAccuracy() && loc.accuracy > 150f) return     // poor fix ⇒ don't ping
        pending = loc
        val rv = rotation
        if (rv != null && sensorManager != null) {
            // Read the compass quickly, then decide & send.
            sensorManager!!.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI)
            // During this one second every sensor event overwrites heading; then the listener is
            // removed and the send decision uses the last value.
            handler.postDelayed({ sensorManager?.unregisterListener(this); maybeSend() }, 1000)
        } else {
            // Bearing is only trusted above 0.7 m/s, since a near-stationary GPS bearing is noise.
            if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 0.7f) heading = loc.bearing
            maybeSend()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        val r = FloatArray(9); val o = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(r, event.values)
        SensorManager.getOrientation(r, o)
        // Azimuth o[0] is in radians from −π to π; for example −90° + 360 = 270, and 270 % 360 =
        // 270, giving a 0–360 range.
        heading = ((Math.toDegrees(o[0].toDouble()) + 360) % 360).toFloat()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Shortest angle between two headings: for a = 350 and b = 10, |340| % 360 = 340, which is
     * above 180, so the result is 20.
     */
    private fun angleDiff(a: Float, b: Float): Float {
        val d = Math.abs(a - b) % 360f
        return if (d > 180f) 360f - d else d
    }

    private fun maybeSend() {
        val loc = pending ?: return
        val now = System.currentTimeMillis()
        // Hard rate limit: a fix arriving within 10 s of the last attempt is dropped, though
        // pending keeps it for later.
        if (now - lastSendTs < 10_000L) return
        val moved = FloatArray(1).also {
            // Distance is measured from the last successfully sent position, because lastLat and
            // lastLng only change after the server answers.
            Location.distanceBetween(lastLat, lastLng, loc.latitude, loc.longitude, it) }[0]
        val h = heading
        var headingChanged = false
        if (h != null) {
            val lh = lastHeading
            // With no heading there is no heading trigger. A first heading with nothing sent
            // before counts as changed.
            headingChanged = if (lh != null) angleDiff(h, lh) > 15f else true
        }
        val timeDue = lastSendTs == 0L || moved >= 10f || headingChanged ||
            now - lastSendTs >= 120_000L                          // heartbeat ≤2 min
        if (!timeDue) return
        // Prevents overlapping requests. lastSendTs is stamped before the network call, so the 10
        // s gate counts from the attempt.
        if (sending) return
        sending = true
        lastSendTs = now

        scope.launch {
            try {
                // Only what we need: lat/lng/accuracy/heading/speed/altitude/battery.
                val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val res = ApiClient.obj("POST", "/live/ping", JSONObject()
                    .put("lat", loc.latitude)
                    .put("lng", loc.longitude)
                    .put("acc", if (loc.hasAccuracy()) loc.accuracy.toDouble() else JSONObject.NULL)
                    .put("heading", if (h != null) h.toDouble() else JSONObject.NULL)
                    .put("speed", if (loc.hasSpeed()) loc.speed.toDouble() else JSONObject.NULL)
                    .put("alt", if (loc.hasAltitude()) loc.altitude else JSONObject.NULL)
                    .put("battery", battery ?: JSONObject.NULL))
                lastLat = loc.latitude; lastLng = loc.longitude; lastHeading = h
                lastSentAt.value = System.currentTimeMillis()
                // The server reporting the share inactive ends it. shutdown is posted to the main
                // thread because it touches the location client and the sensor manager.
                if (!res.optBoolean("active")) { handler.post { shutdown() } ; return@launch }
                (res.optLong("expiresAt")).takeIf { it > 0 }?.let { expiresAt.value = it }
                // Keep the notification's "last sent" time visible to the user.
                try { getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification()) }
                catch (_: Exception) {}
                // Safety check: one ask-prompt per incident.
                res.optJSONObject("safety")?.let { sc ->
                    if (sc.optInt("status") >= 1 && sc.optString("id") != safetyWarnedId) {
                        safetyWarnedId = sc.optString("id")
                        SafetyActions.showAsk(applicationContext)
                    }
                }
                // Fetch notifications when the server reports unread ones.
                if (res.optInt("unread") > 0)
                    SyncEngine.pollNotifications(applicationContext)
            } catch (_: Exception) {
                // Resetting lastSendTs to 0 passes both the 10 s gate and the first-send
                // condition, so the next fix retries immediately. The last sent position and
                // heading stay unchanged.
                lastSendTs = 0L                                   // retry soon
            } finally { sending = false }
        }
    }

    /**
     * Stops location and sensor input first so no new send starts, clears running for observers,
     * removes the notification, then stops the service.
     */
    private fun shutdown() {
        callback?.let { fused.removeLocationUpdates(it) }; callback = null
        sensorManager?.unregisterListener(this)
        running.value = false
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Repeats the cleanup for destruction that did not pass through shutdown. Cancelling the scope
     * abandons any ping still in flight.
     */
    override fun onDestroy() {
        callback?.let { fused.removeLocationUpdates(it) }
        sensorManager?.unregisterListener(this)
        running.value = false
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.lormevik.dogagunlugu.live.START"
        const val ACTION_STOP = "com.lormevik.dogagunlugu.live.STOP"
        const val EXTRA_EXPIRES = "expiresAt"
        private const val CHANNEL = "dg_live"
        private const val NOTIF_ID = 1201

        /**
         * These flows live in the process, not the service instance, so the UI can observe them;
         * they reset to their initial values in a new process.
         */
        val running = MutableStateFlow(false)
        val lastSentAt = MutableStateFlow(0L)
        val expiresAt = MutableStateFlow(0L)

        fun start(context: Context, expiresAt: Long) {
            val i = Intent(context, LiveShareService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_EXPIRES, expiresAt)
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does through goForeground.
            ContextCompat.startForegroundService(context, i)
        }
        fun stop(context: Context) {
            try {
                // A plain start is enough to deliver the stop action. Any exception, such as a
                // refused background start, is ignored.
                context.startService(Intent(context, LiveShareService::class.java).setAction(ACTION_STOP))
            } catch (_: Exception) {}
        }
    }
}
