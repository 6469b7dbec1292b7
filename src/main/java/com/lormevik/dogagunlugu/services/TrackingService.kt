/*
 * Records a hiking route in a foreground service from fused location fixes and keeps its database
 * row up to date. A start or resume command goes foreground and attaches to the active route,
 * creating one only for a start. It then restores the stored totals and last point and requests
 * location updates on the main looper. Each accepted fix updates distance and elevation totals and
 * is queued on an unbounded channel, which one coroutine writes to the database in order. Each fix
 * also runs throttled daylight, weather, proximity, storm and return checks. A stop removes
 * updates, finishes or deletes the route, then leaves foreground; a start that arrives during a
 * stop is re-sent once the stop is done.
 */
package com.lormevik.dogagunlugu.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.MainActivity
import com.lormevik.dogagunlugu.data.RecordingMode
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.RoutePointEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.utils.Geo
import com.lormevik.dogagunlugu.utils.SunCalc
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Lifecycle: onCreate runs once per instance and starts the writer loop. onStartCommand runs for
 * every intent. Recording stops in stopTracking, and onDestroy releases location updates and the
 * write channel.
 */
class TrackingService : Service() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * SupervisorJob keeps one failing child from cancelling the others, so a crash in a weather or
     * alert coroutine leaves the point writer running; IO suits the database and network work
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var locationCallback: LocationCallback? = null
    /**
     * True from the first accepted start or resume until the stop coroutine, or a failed route
     * lookup, resets it; while true, further start commands cannot attach a second route.
     */
    private var startingOrRunning = false
    /**
     * Set first in stopTracking and cleared only by the next accepted start; the start coroutine
     * checks it before applying route state, so a stop that arrives during loading prevents
     * location updates from being requested.
     */
    @Volatile private var stopping = false
    // A start that came while a stop was still finishing its route; sent again once it is done.
    private var pendingStart: Intent? = null

    /**
     * -1 means no route is attached: onNewLocation drops every fix, checkWeather skips its
     * database write, and stopTracking falls back to looking up the active route.
     */
    private var routeId = -1
    private var routeName = ""
    /**
     * 0 means no start time is known, and buildNotification then shows no chronometer.
     */
    private var routeStart = 0L

    /**
     * Position and time of the last accepted fix; the next fix's distance and speed are measured
     * from here.
     */
    private var lastLat = 0.0
    private var lastLng = 0.0
    private var lastTime = 0L
    private var distance = 0f
    private var gain = 0f
    private var loss = 0f
    /**
     * While false, the next fix adds zero distance and skips the distance and speed filters.
     */
    private var hasLast = false
    /**
     * Altitude that elevation changes are measured against; it only moves once the change reaches
     * 4, so small wobbles add nothing.
     */
    private var elevRef: Double? = null

    /**
     * Read once per start; the request interval and the accuracy and distance filters all come
     * from it.
     */
    private var mode = RecordingMode.BALANCED

    // Noktaları sırayla veritabanına yazan kanal
    private data class PendingWrite(val point: RoutePointEntity, val distance: Float, val gain: Float, val loss: Float)
    /**
     * Unlimited capacity lets trySend from the location callback succeed while the channel is
     * open; one consumer keeps writes in arrival order. Each item carries the running totals as
     * they stood when the point was accepted.
     */
    private val writeChannel = Channel<PendingWrite>(Channel.UNLIMITED)

    override fun onCreate() {
        super.onCreate()
        /**
         * Settings must be initialised before the setting values are read in the start path and in
         * the checks.
         */
        SettingsRepository.init(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
        Alerts.ensureChannels(this)
        /**
         * Marks that the instance exists, not that a route is being recorded.
         */
        isRunning = true

        /**
         * The single writer: the loop ends only when onDestroy closes the channel, and items
         * already queued are still delivered first. A failed write is swallowed so that later
         * points are still stored.
         */
        scope.launch {
            val dao = (application as DogaGunluguApp).database.mapDao()
            for (item in writeChannel) {
                try {
                    dao.addPointAndUpdateStats(item.point, item.distance, item.gain, item.loss)
                } catch (_: Exception) { }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as sent on a sticky restart, counts as a resume, which attaches to an
        // existing active route but never creates one.
        val action = intent?.action ?: ACTION_RESUME

        // Durdurmadan önce gerekirse foreground'a çık.
        if (action == ACTION_STOP) {
            // When nothing is recording, the service may have just been started with
            // startForegroundService, so it shows a short-lived foreground notification before
            // stopping.
            if (!startingOrRunning) {
                goForeground(buildNotification("Kayıt bitiriliyor..."))
            }
            stopTracking()
            return START_NOT_STICKY
        }

        // Shows the route name if one is already loaded, else a placeholder; if going foreground
        // fails, the service shuts down without touching the database.
        val ok = goForeground(buildNotification(if (routeName.isEmpty()) "Rota kaydı hazırlanıyor..." else routeName))
        if (!ok) {
            // Foreground'a çıkılamadıysa servisi kapat.
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeated start or resume commands only refresh the foreground notification. The route
        // chosen first stays in use. A start during a stop waits for that stop.
        if (startingOrRunning) {
            // Only a start that arrives during a stop is held. A later one replaces it, and a
            // resume during a stop is dropped.
            if (stopping && action == ACTION_START) pendingStart = intent
            return START_STICKY
        }
        startingOrRunning = true
        stopping = false

        // A missing or blank name falls back to the default name.
        val requestedName = intent?.getStringExtra(EXTRA_ROUTE_NAME)?.takeIf { it.isNotBlank() } ?: "Yeni Rota"

        scope.launch {
            val db = (application as DogaGunluguApp).database
            val dao = db.mapDao()

            // An existing active route wins over the requested name: a start for "X" while "Y" is
            // active keeps recording "Y".
            var active = dao.getActiveRoute()
            if (active == null && action == ACTION_START) {
                val newRouteId = dao.insertRoute(RouteEntity(name = requestedName)).toInt()
                active = dao.getRoute(newRouteId)
            }

            // A resume with no active route undoes the running flag and shuts the service down.
            if (active == null) {
                withContext(Dispatchers.Main) {
                    startingOrRunning = false
                    stopForegroundCompat()
                    stopSelf()
                }
                return@launch
            }

            val resolvedRouteId = active.id
            // Bu rota dışındaki aktif rotaları kapat.
            dao.finishOtherActiveRoutes(resolvedRouteId, System.currentTimeMillis())
            val lastPoint = dao.getLastPoint(resolvedRouteId)
            val r: RouteEntity = active

            withContext(Dispatchers.Main) {
                // If a stop began while the route was loading, no state is applied and no updates
                // are requested; stopTracking then sees routeId -1 and looks up the active route
                // itself.
                if (stopping) return@withContext
                routeId = r.id
                routeName = r.name
                routeStart = r.startTime
                distance = r.totalDistanceMeters
                gain = r.elevationGain
                loss = r.elevationLoss
                if (lastPoint != null) {
                    lastLat = lastPoint.latitude
                    lastLng = lastPoint.longitude
                    lastTime = lastPoint.timestamp
                    hasLast = true
                    // On resume, the elevation reference is the last stored altitude, so gain
                    // continues from there instead of restarting at the next fix.
                    elevRef = lastPoint.altitude
                }
                mode = SettingsRepository.recordingMode.value
                updateNotification()
                requestUpdates()
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the code
        // above treats as a resume.
        return START_STICKY
    }

    /** Konum türünde foreground'a çıkar; başarısızsa false döner. */
    private fun goForeground(notification: Notification): Boolean {
        // On Android Q and later the location service type is passed; any exception thrown by
        // startForeground becomes false.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Konum güncellemelerini başlatır; zaten başlatılmışsa bir şey yapmaz. */
    fun requestUpdates() {
        // Calling it again while updates are active does nothing. The interval comes from the mode
        // and the fastest interval is half of it (10000 ms gives 5000 ms). Minimum distance is 0
        // because onNewLocation does the distance filtering.
        if (locationCallback != null) return
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, mode.intervalMs)
            .setMinUpdateIntervalMillis(mode.intervalMs / 2)
            .setMinUpdateDistanceMeters(0f).build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) onNewLocation(location)
            }
        }
        // The callback is delivered on the main looper, so onNewLocation runs on the main thread,
        // like the state updates in onStartCommand.
        locationCallback = cb
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, cb, Looper.getMainLooper())
        } catch (_: SecurityException) {
            // Without location permission the request throws, and recording is stopped.
            locationCallback = null
            stopTracking()
        }
    }

    private fun onNewLocation(location: Location) {
        // Fixes are dropped when no route is attached, when accuracy is worse than the mode
        // allows, or, after a previous fix, when they are closer than mode.minDistance or imply a
        // speed above 70 per second. A dropped fix leaves the last point unchanged. Example:
        // moving 100 in 1 s gives 100 > 70, so the fix is dropped.
        if (routeId < 0) return
        if (location.hasAccuracy() && location.accuracy > mode.maxAccuracy) return

        val alt = Geo.altitudeOf(location)
        var delta = 0f
        if (hasLast) {
            delta = Geo.distance(lastLat, lastLng, location.latitude, location.longitude)
            if (delta < mode.minDistance) return
            val dt = (location.time - lastTime) / 1000f
            // When the time difference is 0 or negative, the speed check is skipped.
            if (dt > 0f && delta / dt > 70f) return
        }
        distance += delta

        val ref = elevRef
        // On resume the reference comes from the last stored point. On a fresh route the first fix
        // sets it. An altitude of 0 is none, so the next real one becomes the reference.
        if (ref == null || ref == 0.0) {
            elevRef = alt
        } else if (alt != 0.0) {
            val d = alt - ref
            if (abs(d) >= 4.0) {
                if (d > 0) gain += d.toFloat() else loss += (-d).toFloat()
                elevRef = alt
            }
        }

        lastLat = location.latitude
        lastLng = location.longitude
        lastTime = location.time
        hasLast = true

        // The stored timestamp is the wall-clock time of receipt, not location.time; stopTracking
        // takes the last point's timestamp as the route's end time.
        val point = RoutePointEntity(
            routeId = routeId,
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = alt,
            timestamp = System.currentTimeMillis()
        )
        writeChannel.trySend(PendingWrite(point, distance, gain, loss))
        updateNotification()
        // Each check throttles itself, so calling all three for every fix is cheap.
        checkDaylight(location.latitude, location.longitude)
        checkWeather(location.latitude, location.longitude)
        checkProximity(location.latitude, location.longitude)
    }

    /**
     * Two gates: with the last success 50 min ago nothing runs; with the last success 2 h ago but
     * the last try 5 min ago, nothing runs either.
     */
    private var lastWeatherOk = 0L   // yalnız başarılı güncellemede damgalanır
    private var lastWeatherTry = 0L  // son deneme zamanı
    /**
     * Set before the launch and cleared in finally, so only one weather fetch is in flight.
     */
    @Volatile private var weatherBusy = false

    /**
     * Otomatik güncel hava: rota kaydı sürerken en çok saatte bir aktif rotaya anlık veri ekler.
     * Başarısız denemeler en az 10 dakika arayla tekrarlanır.
     */
    private fun checkWeather(lat: Double, lng: Double) {
        if (!SettingsRepository.weatherAuto.value) return
        if (weatherBusy) return
        val now = System.currentTimeMillis()
        if (now - lastWeatherOk < 60 * 60_000L) return      // son başarı 1 saatten yeniyse
        if (now - lastWeatherTry < 10 * 60_000L) return     // deneme aralığı en az 10 dk
        lastWeatherTry = now
        weatherBusy = true
        // Captured so the coroutine keeps the route it started for even if a stop resets routeId.
        val rid = routeId
        scope.launch {
            try {
                val dao = (application as DogaGunluguApp).database.mapDao()
                // Önce depoyu yenile; depoda veri yoksa anlık veriyi al.
                runCatching {
                    com.lormevik.dogagunlugu.utils.WeatherStore.refresh(this@TrackingService, dao, lat, lng, force = false)
                }
                // 90 dk tolerans
                var snap = com.lormevik.dogagunlugu.utils.WeatherStore.snapshotAt(dao, lat, lng, System.currentTimeMillis(), 90 * 60_000L)
                if (snap == null) snap = com.lormevik.dogagunlugu.utils.Weather.current(lat, lng)
                // yalnız başarılı güncellemede damgala
                if (snap != null && rid >= 0) {
                    // Stamped before the route lookup, so a deleted route still counts as a
                    // successful update.
                    lastWeatherOk = System.currentTimeMillis()
                    liveWeather.value = snap
                    val r = dao.getRoute(rid) ?: return@launch
                    // The new snapshot is appended to the route's existing list rather than
                    // replacing it.
                    val merged = com.lormevik.dogagunlugu.utils.Weather.decodeList(r.weatherJson) + snap
                    dao.updateRouteWeather(rid, com.lormevik.dogagunlugu.utils.Weather.encodeList(merged))
                }
            } catch (_: Exception) {
                // sessiz — rota akışını bozma
            } finally {
                weatherBusy = false
            }
        }
    }

    private var lastProximityCheck = 0L
    private var lastStormCheck = 0L
    private var lastStormAlertAt = 0L
    private var lastReturnCheck = 0L
    private var returnWarnLevel = 0   // 0: yok, 1: 30 dk uyarı, 2: karanlıkta

    private fun checkProximity(lat: Double, lng: Double) {
        val now = System.currentTimeMillis()
        // Runs at most every 15 s; the storm and return checks inside have their own longer gates
        // and use the time captured here.
        if (now - lastProximityCheck < 15_000L) return
        lastProximityCheck = now
        val rid = routeId
        scope.launch {
            val dao = (application as DogaGunluguApp).database.mapDao()
            // Yakınlık ve alan uyarıları; ilki hata verirse ikincisi atlanır
            try {
                ProximityAlerts.check(this@TrackingService, dao, lat, lng)
                AreaGuard.check(this@TrackingService, dao, lat, lng)
            } catch (_: Exception) { }

            // Fırtına uyarısı: en çok 15 dk'da bir kontrol, 2 saatte bir bildirim
            if (SettingsRepository.stormAlerts.value && now - lastStormCheck > 15 * 60_000L) {
                lastStormCheck = now
                try {
                    // Looks at forecast rows from 30 min ago to 3 h ahead, raises an alert only
                    // for the next 2 hours, and posts at most one every 2 hours; the fixed id 1005
                    // replaces the previous warning.
                    val rows = com.lormevik.dogagunlugu.utils.WeatherStore.hours(dao, lat, lng, now - 30 * 60_000L, now + 3 * 60 * 60_000L)
                    val alert = com.lormevik.dogagunlugu.utils.WeatherStore.upcomingAlert(rows, withinHours = 2)
                    if (alert != null && now - lastStormAlertAt > 2 * 60 * 60_000L) {
                        lastStormAlertAt = now
                        Alerts.vibrate(this@TrackingService, false)
                        Alerts.notify(this@TrackingService, Alerts.CH_WEATHER, 1005, "Hava uyarısı", alert.second)
                    }
                } catch (_: Exception) { }
            }

            // Dön kuralı + karanlık geri dönüş: 5 dk'da bir, rota devam ederken.
            if (SettingsRepository.returnAdvisor.value && rid >= 0 && now - lastReturnCheck > 5 * 60_000L) {
                lastReturnCheck = now
                try {
                    val pts = dao.getPointsForRoute(rid)
                    val adv = com.lormevik.dogagunlugu.utils.ReturnAdvisor.advise(pts, lat, lng, now)
                    // With no advice or no margin, the coroutine ends here.
                    val m = adv?.marginMs ?: return@launch
                    // A margin of -1 ms gives 2, 20 min gives 1, 45 min gives 0. returnWarnLevel
                    // only ever rises, so each level is announced at most once per service
                    // instance, and id 1006 replaces the earlier message.
                    val level = when { m < 0 -> 2; m < 30 * 60_000L -> 1; else -> 0 }
                    if (level > returnWarnLevel) {
                        returnWarnLevel = level
                        Alerts.vibrate(this@TrackingService, strong = true)
                        Alerts.notify(
                            this@TrackingService, Alerts.CH_RETURN, 1006,
                            if (level == 2) "⚠️ Karanlıkta kalabilirsin" else "↩ Şimdi dönmelisin",
                            adv.text() + "\nUygulamada \"Başlangıca dön\" ile geri yolu görebilirsin.",
                        )
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private var lastDaylightCheck = 0L
    private var daylightWarned = false

    /** Yerel güneş saatine göre gün batımına 1 saat kala bildirimle uyarır. */
    private fun checkDaylight(lat: Double, lng: Double) {
        // Fires at most once per instance. The check stamp is set before the sunset lookup, so a
        // missing sunset is retried 5 min later.
        if (daylightWarned) return
        if (!SettingsRepository.daylightWarning.value) return
        val now = System.currentTimeMillis()
        if (now - lastDaylightCheck < 5 * 60_000L) return // 5 dakikada bir
        lastDaylightCheck = now

        val sunset = SunCalc.sunTimes(now, lat, lng).sunset ?: return
        val remaining = sunset - now
        // Sunset in 45 min shows 45 in the title; once the sun has set, the remaining time is 0 or
        // less and no warning is sent.
        if (remaining in 1L..60 * 60_000L) {
            daylightWarned = true
            try {
                val notification = NotificationCompat.Builder(this, DAYLIGHT_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Gün batımına ${remaining / 60_000} dakika kaldı")
                    .setContentText("Karanlık çökmeden dönüş planını yapmayı unutma. Uygulamada \"Başlangıca dön\" ile geri yolu görebilirsin.")
                    .setAutoCancel(true)
                    .build()
                getSystemService(NotificationManager::class.java)?.notify(DAYLIGHT_NOTIFICATION_ID, notification)
            } catch (_: Exception) { }
        }
    }

    private fun stopTracking() {
        // Set before anything else so a start coroutine still loading will not apply its state;
        // removing the callback stops new points from being queued.
        stopping = true
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
        val endingRouteId = routeId

        scope.launch {
            val db = (application as DogaGunluguApp).database
            val dao = db.mapDao()

            // Bekleyen nokta yazımlarının boşalması için kısa bekleme
            kotlinx.coroutines.delay(400)

            // Falls back to the active route when none was attached, as happens when a stop
            // arrives before loading finished.
            val route = if (endingRouteId >= 0) dao.getRoute(endingRouteId) else dao.getActiveRoute()
            if (route != null) {
                val id = route.id
                val points = dao.getPointsForRoute(id)
                if (points.isNotEmpty()) {
                    // The end time is the later of the last point's receipt time and the route
                    // start.
                    val endTime = maxOf(points.last().timestamp, route.startTime)
                    dao.finishRoute(id, endTime)
                    // Biten rotaya yolboyu hava durumu ekle (süre sınırlı)
                    try {
                        // Route weather is filled for at most 20 s; on timeout the result is null
                        // and the route stays finished without it.
                        kotlinx.coroutines.withTimeoutOrNull(20_000) {
                            com.lormevik.dogagunlugu.utils.WeatherSync.fillRoute(dao, route.id, replaceLive = true)
                        }
                    } catch (_: Exception) { }
                } else {
                    // A route with no points is removed entirely.
                    dao.deleteRouteCompletely(id)
                }
            }
            liveWeather.value = null

            withContext(Dispatchers.Main) {
                startingOrRunning = false
                routeId = -1
                stopForegroundCompat()
                stopSelf()
                // The held start is cleared and then re-sent after stopSelf, so it goes through
                // onStartCommand from scratch.
                pendingStart?.let { pendingStart = null; ContextCompat.startForegroundService(this@TrackingService, it) }
            }
        }
    }

    /**
     * On Android N and later the flag form removes the notification; older versions use the
     * boolean form.
     */
    fun stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    private fun buildNotification(text: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing activity forward instead of stacking a new one; request codes 0
            // and 1 keep the open and stop PendingIntents from replacing each other.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, TrackingService::class.java).apply { action = ACTION_STOP }
        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("● Rota kaydediliyor")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, "Kaydı bitir", stopPending)

        // The chronometer counts from the route start, so elapsed time stays correct after a
        // resume.
        if (routeStart > 0L) {
            builder.setWhen(routeStart).setUsesChronometer(true).setShowWhen(true)
        }
        return builder.build()
    }

    fun updateNotification() {
        // Gain is truncated, so 123.9 shows as ↑123 m.
        val text = "$routeName • ${Geo.formatDistance(distance)} • ↑${gain.toInt()} m"
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Exception) { }
    }

    /**
     * Channels exist only from Android O; the tracking channel is low importance and the daylight
     * channel high.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val service = NotificationChannel(
                CHANNEL_ID,
                "Rota Takip Servisi",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Rota kaydedilirken gösterilir"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(service)

            val daylight = NotificationChannel(
                DAYLIGHT_CHANNEL_ID,
                "Gün ışığı uyarısı",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Rota kaydı sürerken gün batımına 1 saat kala uyarır"
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(daylight)
        }
    }

    override fun onDestroy() {
        // Releases updates even if stopTracking never ran; closing the channel lets the writer
        // loop end once the queued items are written.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
        isRunning = false
        writeChannel.close()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is controlled only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.lormevik.dogagunlugu.action.START"
        const val ACTION_RESUME = "com.lormevik.dogagunlugu.action.RESUME"
        const val ACTION_STOP = "com.lormevik.dogagunlugu.action.STOP"
        const val EXTRA_ROUTE_NAME = "ROUTE_NAME"

        private const val CHANNEL_ID = "TrackingChannel"
        private const val NOTIFICATION_ID = 1001
        private const val DAYLIGHT_CHANNEL_ID = "DaylightChannel"
        private const val DAYLIGHT_NOTIFICATION_ID = 1002

        /**
         * Volatile so other threads see whether an instance currently exists.
         */
        @Volatile private var isRunning = false
        fun isRunning(): Boolean = isRunning

        /** Canlı izlemede son alınan hava durumu. */
        val liveWeather = MutableStateFlow<com.lormevik.dogagunlugu.utils.WeatherSnapshot?>(null)

        /**
         * Uses startForegroundService; onStartCommand calls startForeground before any database
         * work.
         */
        fun start(context: Context, routeName: String) {
            val intent = Intent(context, TrackingService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_ROUTE_NAME, routeName)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun resume(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply { action = ACTION_RESUME }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Plain startService is tried first; if it throws, the foreground variant is used, and
         * onStartCommand goes foreground before stopping when nothing was recording.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TrackingService::class.java).apply { action = ACTION_STOP }
            // Durdurma için önce düz startService dene.
            try {
                context.startService(intent)
            } catch (_: Exception) {
                // Yedek: yine de durdurmayı dene
                try { ContextCompat.startForegroundService(context, intent) } catch (_: Exception) { }
            }
        }
    }
}
