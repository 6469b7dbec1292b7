package com.lormevik.dogagunlugu.utils

import android.content.Context
import com.lormevik.dogagunlugu.data.MapDao
import com.lormevik.dogagunlugu.data.WeatherHourEntity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Open-Meteo saatlik hava verisini konum hücresine göre indirip yerel veritabanında tutar.
 *  - Son 25 gün + 15 gün ileri.
 * Tam değişken listesi başarısız olursa daraltılmış liste denenir. Birim km/sa; sıcaklık °C.
 */
object WeatherStore {

    private const val PREFS = "doga_weather"

    private const val HOURLY =
        "temperature_2m,apparent_temperature,relative_humidity_2m,precipitation," +
            "precipitation_probability,weather_code,cloud_cover,pressure_msl," +
            "wind_speed_10m,wind_direction_10m,wind_gusts_10m,is_day"

    private const val HOURLY_MIN =
        "temperature_2m,relative_humidity_2m,precipitation," +
            "weather_code,cloud_cover,wind_speed_10m,wind_direction_10m"

    private val mutex = Mutex()

    /** Konumu ~0.05° gridde bir hücre anahtarına yuvarlar. */
    fun cellOf(lat: Double, lng: Double): String =
        String.format(Locale.US, "%.2f_%.2f",
            (lat * 20).roundToInt() / 20.0, (lng * 20).roundToInt() / 20.0)

    /**
     * Midnight in the default time zone is taken first, and then whole days are added. The result
     * is always a local day boundary.
     */
    private fun dayStart(offsetDays: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        c.add(Calendar.DAY_OF_YEAR, offsetDays)
        return c.timeInMillis
    }

    private fun dayString(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    /** Bu konum hücresi için son çekim zamanı (null = kayıt yok veya hata). */
    suspend fun lastFetch(dao: MapDao, lat: Double, lng: Double): Long? = withContext(Dispatchers.IO) {
        try {
            // A database error is reported the same way as no record.
            dao.lastWeatherFetch(cellOf(lat, lng), dayStart(0))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Konum için veriyi gerekiyorsa indir. [force] false iken son 1 saat içinde çekilmiş
     * veri varsa indirmeden döner. Mesaj döndürür; çağıran Toast/snackbar ile gösterir.
     */
    suspend fun refresh(
        context: Context,
        dao: MapDao,
        lat: Double,
        lng: Double,
        force: Boolean
    ): RefreshResult = withContext(Dispatchers.IO) {
        // Refreshes run one at a time. The early returns inside withLock still release the lock.
        mutex.withLock {
            val cell = cellOf(lat, lng)
            val now = System.currentTimeMillis()
            val fresh = try {
                dao.lastWeatherFetch(cell, dayStart(0))
            } catch (e: Exception) {
                null
            }
            // Unless forced, a fetch younger than AUTO_INTERVAL (1 h) skips the network.
            if (!force && fresh != null && now - fresh < AUTO_INTERVAL) {
                return@withContext RefreshResult(true, true, 0, "Güncel")
            }
            // Son 25 günün yeterince saati kayıtlı mı?
            val fullCount = try {
                dao.countWeatherHours(cell, dayStart(-PAST_DAYS), dayStart(-1))
            } catch (e: Exception) {
                0
            }
            // 552 hours is 23 full days of 24 hours. The window from dayStart(-25) to dayStart(-1)
            // spans 24 days, so up to a day of gaps still counts as complete and only yesterday
            // onward is downloaded.
            val needFullRange = fullCount < 552

            // Geçmiş yeterince kayıtlıysa yalnız dün + 15 gün ileri, değilse 25 gün + 15 gün.
            val start = dayString(dayStart(if (needFullRange) -PAST_DAYS else -1))
            val end = dayString(dayStart(FUTURE_DAYS))
            // Tam değişken listesi başarısız olursa daraltılmış listeyle dene.
            var rows: List<WeatherHourEntity>? = null
            // The full list is tried first. Any failure, including a non-2xx reply, falls back to
            // HOURLY_MIN. Missing variables then come back as null fields.
            for (hourlyList in listOf(HOURLY, HOURLY_MIN)) {
                val forecast = String.format(Locale.US, "https://api.open-meteo.com/v1/forecast" +
                    "?latitude=%.4f&longitude=%.4f", lat, lng)
                val url = forecast + "&hourly=" + hourlyList +
                    "&start_date=$start&end_date=$end&timeformat=unixtime&timezone=auto&wind_speed_unit=kmh"
                rows = fetchRows(url, cell, lat, lng, now)
                if (rows != null) break
            }
            if (rows == null) return@withContext RefreshResult(false, false, 0, "İnternet yok veya servis yanıt vermedi")
            // Unlike the other DAO calls, this one is not caught, so an error here propagates out
            // of refresh.
            dao.upsertWeatherHours(rows)
            saveLastLocation(context, lat, lng)
            // 60 günden eski satırları temizle.
            try {
                // The 24L keeps this in Long. 60 days is 5,184,000,000 ms, which would overflow
                // Int.
                dao.deleteWeatherBefore(now - KEEP_DAYS * 24L * 3600 * 1000)
            } catch (e: Exception) {
            }
            WeatherWidgetBridge.notifyUpdated(context)
            RefreshResult(true, false, rows.size, "Güncellendi")
        }
    }

    /** Verilen adresten saatlik veriyi indirip satırlara çevirir; hata veya 2xx dışı yanıtta null. */
    private fun fetchRows(url: String, cell: String, lat: Double, lng: Double, now: Long): List<WeatherHourEntity>? {
        val body = try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10000
                c.readTimeout = 20000
                c.setRequestProperty("User-Agent", Http.USER_AGENT)
                // Returning here still runs the finally block, so the connection is closed.
                if (c.responseCode !in 200..299) return null
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            return null
        }
        return try {
            val h = JSONObject(body).getJSONObject("hourly")
            // Dizi yoksa, değer eksik, null ya da NaN ise null.
            fun d(name: String, i: Int): Double? {
                val arr = h.optJSONArray(name) ?: return null
                if (i >= arr.length() || arr.isNull(i)) return null
                return arr.optDouble(i).takeIf { !it.isNaN() }
            }
            val times = h.getJSONArray("time")
            (0 until times.length()).map { i ->
                WeatherHourEntity(
                    cell = cell, time = times.getLong(i) * 1000, lat = lat, lng = lng,
                    temp = d("temperature_2m", i),
                    feels = d("apparent_temperature", i),
                    humidity = d("relative_humidity_2m", i)?.roundToInt(),
                    precip = d("precipitation", i),
                    precipProb = d("precipitation_probability", i)?.roundToInt(),
                    code = d("weather_code", i)?.roundToInt(),
                    cloud = d("cloud_cover", i)?.roundToInt(),
                    pressure = d("pressure_msl", i),
                    wind = d("wind_speed_10m", i),
                    windDir = d("wind_direction_10m", i)?.roundToInt(),
                    gust = d("wind_gusts_10m", i),
                    isDay = (d("is_day", i)?.roundToInt() ?: 1) == 1,
                    fetchedAt = now,
                )
            }.filter { it.temp != null || it.code != null }
        } catch (e: Exception) {
            null
        }
    }

    /** Son kullanılan konumu saklar. */
    fun saveLastLocation(context: Context, lat: Double, lng: Double) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("lat", lat.toFloat()).putFloat("lng", lng.toFloat()).apply()
    }

    fun lastLocation(context: Context): Pair<Double, Double>? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without this check, the 0f default would look like a real 0,0 location.
        if (!p.contains("lat")) return null
        return p.getFloat("lat", 0f).toDouble() to p.getFloat("lng", 0f).toDouble()
    }

    /** from–to aralığındaki kaydedilmiş saatler; hata olursa boş liste. */
    suspend fun hours(dao: MapDao, lat: Double, lng: Double, from: Long, to: Long): List<WeatherHourEntity> =
        withContext(Dispatchers.IO) {
            try {
                dao.weatherHours(cellOf(lat, lng), from, to)
            } catch (e: Exception) {
                emptyList()
            }
        }

    /**
     * Kart metni için tek anlık görünüm: [time]'a en yakın kayıtlı saat (en fazla 45 dk uzakta).
     * 2 saatten eski saatler "history", diğerleri "live" sayılır; live veri [maxAgeMs]'den
     * eski çekildiyse null döner. Uygun kayıt yoksa da null.
     */
    suspend fun snapshotAt(
        dao: MapDao, lat: Double, lng: Double, time: Long, maxAgeMs: Long = 3 * 3_600_000L,
    ): WeatherSnapshot? = withContext(Dispatchers.IO) {
        val ranged = try {
            // The query window is ±90 min, but the match is later capped at 45 min.
            dao.weatherHours(cellOf(lat, lng), time - 90 * 60_000L, time + 90 * 60_000L)
        } catch (e: Exception) {
            emptyList<WeatherHourEntity>()
        }
        val best = ranged.minByOrNull { abs(it.time - time) } ?: return@withContext null
        if (abs(best.time - time) > 45 * 60_000L) return@withContext null
        // Rows more than 2 h in the past skip the maxAgeMs check. Only live rows can be rejected
        // as stale.
        val isPast = best.time < System.currentTimeMillis() - 2 * 3_600_000L
        if (!isPast && System.currentTimeMillis() - best.fetchedAt > maxAgeMs) return@withContext null
        toSnapshot(best, lat, lng, time, if (isPast) "history" else "live")
    }

    fun toSnapshot(
        r: WeatherHourEntity,
        lat: Double = r.lat,
        lng: Double = r.lng,
        time: Long = r.time,
        source: String = "live",
    ) = WeatherSnapshot(
        time, lat, lng, r.temp, r.feels, r.humidity, r.wind, r.windDir, r.gust, r.cloud,
        r.precip, r.pressure, r.code, r.isDay, source,
    )

    /**
     * Önümüzdeki [withinHours] saat içindeki ilk uyarı cümlesi ve o saatin zamanı.
     * Sıra: gök gürültülü fırtına (code ≥ 95), kuvvetli yağış, ≥55 km/sa hamle. Bulunamazsa null.
     */
    fun upcomingAlert(rows: List<WeatherHourEntity>, withinHours: Int = 2): Pair<Long, String>? {
        val now = System.currentTimeMillis()
        val end = now + withinHours * 3_600_000L
        val from = now - 30 * 60_000L // biraz geriye esnek
        // The window is (now − 30 min, now + withinHours h]. With the default of 2, it covers 2.5
        // hours.
        val next = rows.filter { it.time > from && it.time <= end }
        // Checks run by kind, not by time, so a storm later in the window wins over earlier rain.
        // Within a kind, the first row in list order is used.
        next.firstOrNull { (it.code ?: 0) >= 95 }?.let {
            return it.time to "⛈️ ${Weather.hour(it.time)} " +
                "civarı gök gürültülü fırtına bekleniyor"
        }
        // 3 mm ve üstü yağış veya %80+ ihtimalle en az 1 mm yağış.
        next.firstOrNull {
            (it.precip ?: 0.0) >= 3.0 || ((it.precipProb ?: 0) >= 80 && (it.precip ?: 0.0) >= 1.0)
        }?.let {
            return it.time to "🌧️ ${Weather.hour(it.time)} " +
                "civarı kuvvetli yağış bekleniyor (${"%.1f".format(Locale.US, it.precip ?: 0.0)} mm)"
        }
        next.firstOrNull { (it.gust ?: 0.0) >= 55.0 }?.let {
            // gust is non-null here because the predicate required it to be at least 55.
            return it.time to "💨 ${Weather.hour(it.time)} civarı " +
                "${(it.gust!!).roundToInt()} km/sa'e varan sert rüzgar"
        }
        return null
    }

    /** Tüm kayıtlı hava satırlarını siler. */
    suspend fun clear(dao: MapDao): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { dao.deleteAllWeather() }
    }

    suspend fun rowCount(dao: MapDao): Int = withContext(Dispatchers.IO) {
        // Any failure counts as 0 rows.
        runCatching { dao.countAllWeather() }.getOrDefault(0)
    }

    /** İndirilen aralık: geçmiş ve ileri gün sayısı. */
    const val PAST_DAYS = 25
    const val FUTURE_DAYS = 15
    private const val KEEP_DAYS = 60L
    private const val AUTO_INTERVAL = 60 * 60_000L

    class RefreshResult(val ok: Boolean, val fromCache: Boolean, val rows: Int, val message: String)
}
