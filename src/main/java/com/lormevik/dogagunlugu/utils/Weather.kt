/*
 * Fetches weather from Open-Meteo over HTTP and turns the JSON replies into WeatherSnapshot,
 * HourForecast, DayForecast and Forecast values, plus Turkish display text for them. Every request
 * goes through get, which throws on a non-2xx status; each public fetch runs on Dispatchers.IO and
 * turns any exception into null. Past weather flows historyHourly → parseHistory, trying a wide
 * field list and then a small one. The caller then keeps the hourly record nearest the wanted
 * moment, but only within 90 minutes. The only shared state is cachedForecast, written by forecast
 * and read by lastForecast.
 */
package com.lormevik.dogagunlugu.utils

import com.lormevik.dogagunlugu.data.RoutePointEntity

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open-Meteo servislerinin istemcisi.
 *  - [forecast]/[current]: canlı değerler ve 3 günlük tahmin – api.open-meteo.com
 *  - [at]/[alongRoute]: geçmiş saatlik kayıtlar – son 80 gün için api.open-meteo.com/v1/forecast,
 *    daha eski tarihler için archive-api.open-meteo.com.
 * Bir [WeatherSnapshot] hem anlık hava hem seyahatte geçmiş zamana göre bindirilen değer olarak
 * kullanılır. İstekler başarısız olursa null döner.
 */
object Weather {

    @Volatile private var cachedForecast: Forecast? = null

    // Anlık + 3 günlük tahmin: canlı değerler, saatlik ve günlük (3 gün) için.
    // 15 dakikadan taze ve 3 km'den yakın bir yer içinse önbellek döner.
    suspend fun forecast(lat: Double, lng: Double, force: Boolean = false): Forecast? =
        withContext(Dispatchers.IO) {
            cachedForecast?.let {
                // Reuses the cache only when force is false, it is under 15 minutes old, and
                // Geo.distance to the new position is below 3000. Failing either test, or a null
                // cache, falls through to a fresh request.
                if (!force && System.currentTimeMillis() - it.fetchedAt < 15 * 60_000L &&
                    Geo.distance(it.lat, it.lng, lat, lng) < 3000f) return@withContext it
            }
            // Any network, HTTP-status or JSON error in this block ends in the catch below,
            // returning null and leaving the previous cache untouched.
            try {
                val url = "https://api.open-meteo.com/v1/forecast?${ll(lat, lng)}" +
                    "&current=$CURRENT_FIELDS&hourly=$HOURLY_FC&daily=$DAILY_FC" +
                    "&timeformat=unixtime&wind_speed_unit=kmh&timezone=auto&forecast_days=3"
                // getJSONObject throws when a block is missing, so a reply without current, hourly
                // or daily yields null rather than a partial Forecast.
                val root = JSONObject(get(url))
                val cj = root.getJSONObject("current")
                // The snapshot is stamped with the device clock and the requested coordinates, not
                // with a time or position from the reply; a missing is_day counts as day.
                val cur = WeatherSnapshot(
                    time = System.currentTimeMillis(), lat = lat, lng = lng,
                    temp = cj.optDoubleOrNull("temperature_2m"),
                    feels = cj.optDoubleOrNull("apparent_temperature"),
                    humidity = cj.optIntOrNull("relative_humidity_2m"),
                    windKmh = cj.optDoubleOrNull("wind_speed_10m"),
                    windDir = cj.optIntOrNull("wind_direction_10m"),
                    gustKmh = cj.optDoubleOrNull("wind_gusts_10m"),
                    cloud = cj.optIntOrNull("cloud_cover"),
                    precip = cj.optDoubleOrNull("precipitation"),
                    pressure = cj.optDoubleOrNull("pressure_msl"),
                    code = cj.optIntOrNull("weather_code"),
                    isDay = (cj.optIntOrNull("is_day") ?: 1) == 1,
                    source = "live"
                )
                val hj = root.getJSONObject("hourly")
                val ht = hj.getJSONArray("time")
                // Entries are matched by index across the parallel arrays;
                // precipitation_probability is read with optJSONArray, so its absence gives null
                // for that field instead of failing the whole parse.
                val hourly = (0 until ht.length()).map { i ->
                    HourForecast(
                        ht.getLong(i) * 1000L,
                        hj.getJSONArray("temperature_2m").dAt(i),
                        hj.getJSONArray("weather_code").iAt(i),
                        hj.optJSONArray("precipitation_probability")?.iAt(i),
                        hj.getJSONArray("precipitation").dAt(i),
                        hj.getJSONArray("wind_speed_10m").dAt(i),
                        hj.getJSONArray("wind_gusts_10m").dAt(i),
                        hj.getJSONArray("wind_direction_10m").iAt(i),
                        (hj.getJSONArray("is_day").iAt(i) ?: 1) == 1
                    )
                }
                val dj = root.getJSONObject("daily")
                val dt = dj.getJSONArray("time")
                // Day starts arrive as unix seconds and are multiplied by 1000. Sunrise and sunset
                // are read as doubles and scaled the same way, e.g. 1700000000 → 1700000000000 ms.
                val daily = (0 until dt.length()).map { i ->
                    DayForecast(
                        dt.getLong(i) * 1000L,
                        dj.getJSONArray("weather_code").iAt(i),
                        dj.getJSONArray("temperature_2m_max").dAt(i),
                        dj.getJSONArray("temperature_2m_min").dAt(i),
                        dj.getJSONArray("precipitation_sum").dAt(i),
                        dj.optJSONArray("precipitation_probability_max")?.iAt(i),
                        dj.getJSONArray("wind_speed_10m_max").dAt(i),
                        dj.getJSONArray("wind_gusts_10m_max").dAt(i),
                        dj.getJSONArray("sunrise").dAt(i)?.let { (it * 1000.0).toLong() },
                        dj.getJSONArray("sunset").dAt(i)?.let { (it * 1000.0).toLong() }
                    )
                }
                // The fetch time stored here is what the 15-minute freshness check above compares
                // against.
                Forecast(System.currentTimeMillis(), lat, lng, cur, hourly, daily).also { cachedForecast = it }
            } catch (e: Exception) { null }
        }

    // Önbellekteki son tahmini ağa gitmeden döndürür. Hiç çekilmediyse null.
    fun lastForecast(): Forecast? = cachedForecast

    // --- HTTP ---
    private const val CURRENT_FIELDS =
        "temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,weather_code," +
        "cloud_cover,pressure_msl,wind_speed_10m,wind_direction_10m,wind_gusts_10m,is_day"
    // Geçmiş saatlik kayıt için geniş alan seti.
    private const val HOURLY_HIST =
        "temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,weather_code," +
        "cloud_cover,pressure_msl,wind_speed_10m,wind_direction_10m,wind_gusts_10m,is_day"
    // Geniş set başarısız olursa denenen küçük alan seti.
    private const val HOURLY_HIST_MIN =
        "temperature_2m,precipitation,weather_code,cloud_cover,wind_speed_10m,wind_direction_10m"
    /**
     * Field lists for the forecast request's hourly and daily blocks; names must match the keys
     * read in forecast, since most are fetched with getJSONArray and a missing one aborts the
     * parse.
     */
    private const val HOURLY_FC =
        "temperature_2m,precipitation_probability,precipitation,weather_code," +
        "wind_speed_10m,wind_gusts_10m,wind_direction_10m,is_day"
    private const val DAILY_FC =
        "weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum," +
        "precipitation_probability_max,wind_speed_10m_max,wind_gusts_10m_max,sunrise,sunset"

    // Uygulamanın ortak User-Agent'ı ile GET; 2xx dışı yanıtta hata fırlatır.
    private fun get(urlStr: String): String {
        // A 10 s connect and 15 s read timeout bound how long one request can block its IO thread.
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", Http.USER_AGENT)
        }
        try {
            // error throws IllegalStateException, so a non-2xx status reaches the callers' catch
            // blocks the same way a network failure does; finally always disconnects, on success
            // or failure.
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * Locale.US forces a dot decimal separator whatever the device locale, and four decimals are
     * kept, e.g. 41.00823 → "latitude=41.0082".
     */
    private fun ll(lat: Double, lng: Double): String =
        "latitude=${"%.4f".format(Locale.US, lat)}&longitude=${"%.4f".format(Locale.US, lng)}"

    // --- Public: anlık hava ---
    suspend fun current(lat: Double, lng: Double): WeatherSnapshot? = withContext(Dispatchers.IO) {
        // Same current-conditions request as forecast but without hourly or daily data, and it
        // neither reads nor writes cachedForecast.
        try {
            val url = "https://api.open-meteo.com/v1/forecast?${ll(lat, lng)}" +
                "&current=$CURRENT_FIELDS&timeformat=unixtime&wind_speed_unit=kmh&timezone=auto"
            val c = JSONObject(get(url)).getJSONObject("current")
            WeatherSnapshot(
                time = System.currentTimeMillis(), lat = lat, lng = lng,
                temp = c.optDoubleOrNull("temperature_2m"),
                feels = c.optDoubleOrNull("apparent_temperature"),
                humidity = c.optIntOrNull("relative_humidity_2m"),
                windKmh = c.optDoubleOrNull("wind_speed_10m"),
                windDir = c.optIntOrNull("wind_direction_10m"),
                gustKmh = c.optDoubleOrNull("wind_gusts_10m"),
                cloud = c.optIntOrNull("cloud_cover"),
                precip = c.optDoubleOrNull("precipitation"),
                pressure = c.optDoubleOrNull("pressure_msl"),
                code = c.optIntOrNull("weather_code"),
                isDay = (c.optIntOrNull("is_day") ?: 1) == 1,
                source = "live"
            )
        } catch (e: Exception) { null }
    }

    /**
     * Formats the calendar day in UTC, matching timezone=GMT in the history request, so the start
     * and end dates line up with the returned unix times.
     */
    private fun dayString(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /**
     * [fromMs..toMs] aralığının saatlik geçmiş kaydı (tek çağrı).
     * Başlangıcı 80 günden yeni aralıklar Open-Meteo forecast, daha eskiler archive uç noktasından
     * alınır; önce geniş, başarısız olursa küçük alan setiyle denenir. Hiçbiri olmazsa null.
     */
    private fun historyHourly(lat: Double, lng: Double, fromMs: Long, toMs: Long): List<WeatherSnapshot>? {
        val now = System.currentTimeMillis()
        // Integer division counts whole days back from fromMs, e.g. 80.9 days old → 80, which
        // still uses the forecast endpoint.
        val ageDays = (now - fromMs) / 86_400_000L
        val base = if (ageDays <= 80) "https://api.open-meteo.com/v1/forecast"
        else "https://archive-api.open-meteo.com/v1/archive"
        // One hour of padding on each side includes the neighbouring hourly record when a bound
        // sits near midnight: 00:30 UTC on the 5th gives a start date of the 4th.
        val start = dayString(fromMs - 3_600_000L)
        val end = dayString(toMs + 3_600_000L)
        // The wide list is tried first. If parseHistory returns null for it, such as an HTTP error
        // for an unsupported field, the same range is retried with the smaller list.
        for (fields in listOf(HOURLY_HIST, HOURLY_HIST_MIN)) {
            val url = "$base?${ll(lat, lng)}&hourly=$fields" +
                "&start_date=$start&end_date=$end&timeformat=unixtime&wind_speed_unit=kmh&timezone=GMT"
            val parsed = parseHistory(url, lat, lng)
            if (parsed != null) return parsed
        }
        return null
    }

    /**
     * Any failure gives null so historyHourly can try the next field set. Fields missing from the
     * reply become null per snapshot, and hours with neither temperature nor weather code are
     * dropped, so the list can be empty but not null on success.
     */
    private fun parseHistory(url: String, lat: Double, lng: Double): List<WeatherSnapshot>? = try {
        val h = JSONObject(get(url)).getJSONObject("hourly")
        val t = h.getJSONArray("time")
        fun opt(name: String): JSONArray? = h.optJSONArray(name)
        (0 until t.length()).map { i ->
            WeatherSnapshot(
                time = t.getLong(i) * 1000L, lat = lat, lng = lng,
                temp = opt("temperature_2m")?.dAt(i),
                feels = opt("apparent_temperature")?.dAt(i),
                humidity = opt("relative_humidity_2m")?.iAt(i),
                windKmh = opt("wind_speed_10m")?.dAt(i),
                windDir = opt("wind_direction_10m")?.iAt(i),
                gustKmh = opt("wind_gusts_10m")?.dAt(i),
                cloud = opt("cloud_cover")?.iAt(i),
                precip = opt("precipitation")?.dAt(i),
                pressure = opt("pressure_msl")?.dAt(i),
                code = opt("weather_code")?.iAt(i),
                isDay = (opt("is_day")?.iAt(i) ?: 1) == 1,
                source = "history"
            )
        }.filter { it.temp != null || it.code != null }
    } catch (e: Exception) { null }

    // --- Public: geçmiş bir an ---
    suspend fun at(lat: Double, lng: Double, time: Long): WeatherSnapshot? = withContext(Dispatchers.IO) {
        // Asks for the single moment as a one-instant range; the padded dates still return whole
        // days of hourly rows.
        val list = historyHourly(lat, lng, time, time) ?: return@withContext null
        // Picks the row nearest the requested time, e.g. 14:40 chooses 15:00 over 14:00, and the
        // result is then restamped with the exact requested time.
        val best = list.minByOrNull { abs(it.time - time) } ?: return@withContext null
        if (abs(best.time - time) > 90 * 60_000L) return@withContext null  // ±1.5 saat dışında yoksay
        best.copy(time = time)
    }

    // Rota boyunca hava: her saat için en yakın rota noktası alınır (en fazla 48 saat), örnekler
    // yaklaşık 0.05°'lik ızgaraya toplanır ve her ızgara hücresi için tek bir geçmiş çağrısı yapılır.
    // Sonuç zaman sıralı, koordinatlı bir hava dizisidir.
    suspend fun alongRoute(points: List<RoutePointEntity>): List<WeatherSnapshot>? = withContext(Dispatchers.IO) {
        // The route is taken to span from the first point's timestamp to the last one's.
        if (points.isEmpty()) return@withContext null
        val t0 = points.first().timestamp
        val t1 = points.last().timestamp
        val hours = buildList {
            // Starts at t0 rounded down to the whole hour and steps hourly up to t1, capped at 48
            // entries: t0 10:20, t1 12:05 gives 10:00, 11:00 and 12:00. The fallback to t0 applies
            // only when the loop adds nothing.
            var h = t0 - t0 % 3_600_000L
            while (h <= t1 + 1 && size < 48) { add(h); h += 3_600_000L }
        }.ifEmpty { listOf(t0) }
        // Each hour is clamped into [t0, t1] before choosing the route point with the closest
        // timestamp, so 10:00 above maps to the point near 10:20. The list is non-empty here, so
        // minByOrNull finds an element.
        val byTime = hours.map { h ->
            val c = h.coerceIn(t0, t1)
            points.minByOrNull { abs(it.timestamp - c) }!! to h
        }
        val out = mutableListOf<WeatherSnapshot>()
        // Multiplying by 20 and rounding groups points into 0.05° cells, e.g. latitude 41.013 →
        // 820; every hour in one cell shares one history request made at that cell's first point.
        byTime.groupBy { (it.first.latitude * 20).roundToInt() to (it.first.longitude * 20).roundToInt() }
            .forEach { (_, group) ->
                val firstPoint = group.first().first
                // The request spans the earliest to latest hour in the cell. A null from any
                // single cell returns null for the whole route, not just a missing cell.
                val hist = historyHourly(
                    firstPoint.latitude, firstPoint.longitude, group.minOf { it.second }, group.maxOf { it.second }
                ) ?: return@withContext null
                for ((p, h) in group) {
                    // An hour with no history row within 90 minutes is skipped rather than filled,
                    // so the result can have gaps.
                    val best = hist.minByOrNull { abs(it.time - h) } ?: continue
                    if (abs(best.time - h) <= 90 * 60_000L) {
                        // Each kept snapshot takes the matched route point's coordinates, and its
                        // time is raised to t0 so the first bucket is not stamped before the route
                        // began.
                        out += best.copy(time = h.coerceAtLeast(t0), lat = p.latitude, lng = p.longitude)
                    }
                }
            }
        // Cells are processed in map order, so the combined list is re-sorted by time; no usable
        // hour at all yields null.
        out.sortBy { it.time }
        out.ifEmpty { null }
    }

    // --- Serileştirme yardımcıları ---
    fun encode(s: WeatherSnapshot): String = s.toJson().toString()

    /**
     * Blank or null input gives null; a JSON array yields its first object, and any parse error
     * also gives null.
     */
    fun decode(json: String?): WeatherSnapshot? {
        if (json.isNullOrBlank()) return null
        return try {
            val t = json.trim()
            if (t.startsWith("[")) JSONArray(t).optJSONObject(0)?.let { WeatherSnapshot.fromJson(it) }
            else WeatherSnapshot.fromJson(JSONObject(t))
        } catch (e: Exception) { null }
    }

    /**
     * Writes an array even for one element, which both decode and decodeList accept.
     */
    fun encodeList(list: List<WeatherSnapshot>): String {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; return a.toString()
    }

    /**
     * A single object becomes a one-element list. Array entries that are not objects are skipped,
     * and malformed JSON gives an empty list rather than null.
     */
    fun decodeList(json: String?): List<WeatherSnapshot> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val t = json.trim()
            if (t.startsWith("[")) {
                val a = JSONArray(t)
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> WeatherSnapshot.fromJson(o) } }
            } else listOf(WeatherSnapshot.fromJson(JSONObject(t)))
        } catch (e: Exception) { emptyList() }
    }

    // --- Formatlama ---
    fun hour(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale("tr", "TR")).format(Date(ms))

    /**
     * Turkish compass initials for eight 45° sectors starting at north.
     */
    fun windDirName(deg: Int?): String {
        deg ?: return ""
        val names = arrayOf("K", "KD", "D", "GD", "G", "GB", "B", "KB")
        // The double modulo maps negatives into 0..359 and adding 22 centres each sector on its
        // direction: 350 → 372/45 = 8 % 8 = 0 (K); -10 normalises to 350; 23 → 1 (KD).
        return names[(((deg % 360 + 360) % 360) + 22) / 45 % 8]
    }

    // Rüzgâr yönünü, rüzgârın estiği yöne bakan bir ok olarak verir (örn. kuzey rüzgârı → "↓").
    fun windArrow(deg: Int?): String {
        // Uses the same sector index as windDirName, so both always agree for one degree value.
        deg ?: return ""
        val arrows = arrayOf("↓", "↙", "←", "↖", "↑", "↗", "→", "↘")
        return arrows[(((deg % 360 + 360) % 360) + 22) / 45 % 8]
    }

    // Rüzgârın km/sa değerinin yanında belirtilen Beaufort ölçeği adı.
    fun beaufortText(kmh: Double?): String {
        kmh ?: return ""
        // Checks run in ascending order, so each branch covers the range from the previous bound
        // up to its own, e.g. 19.9 → "Tatlı esinti" and 62 → "Fırtına".
        return when {
            kmh < 2 -> "Sakin"
            kmh < 12 -> "Hafif esinti"
            kmh < 20 -> "Tatlı esinti"
            kmh < 29 -> "Orta rüzgar"
            kmh < 39 -> "Sert esinti"
            kmh < 50 -> "Kuvvetli rüzgar"
            kmh < 62 -> "Fırtınamsı"
            else -> "Fırtına"
        }
    }

    /**
     * Maps weather codes to Turkish text; null gives "Bilinmiyor" and any unlisted code falls to
     * "Değişken".
     */
    fun describe(code: Int?): String = when (code) {
        null -> "Bilinmiyor"
        0 -> "Açık"
        1 -> "Çoğunlukla açık"
        2 -> "Parçalı bulutlu"
        3 -> "Kapalı"
        45, 48 -> "Sisli"
        51, 53, 55 -> "Çisenti"
        56, 57 -> "Donan çisenti"
        61 -> "Hafif yağmur"
        63 -> "Yağmurlu"
        65 -> "Kuvvetli yağmur"
        66, 67 -> "Donan yağmur"
        71 -> "Hafif kar"
        73 -> "Karlı"
        75 -> "Yoğun kar"
        77 -> "Kar taneleri"
        80 -> "Hafif sağanak"
        81 -> "Sağanak"
        82 -> "Şiddetli sağanak"
        85, 86 -> "Kar sağanağı"
        95 -> "Gök gürültülü fırtına"
        96, 99 -> "Dolulu fırtına"
        else -> "Değişken"
    }

    /**
     * Only codes 0 and 1 depend on isDay; null and unlisted codes get the thermometer.
     */
    fun emoji(code: Int?, isDay: Boolean = true): String = when (code) {
        0 -> if (isDay) "☀️" else "🌙"
        1 -> if (isDay) "🌤️" else "🌙"
        2 -> "⛅"
        3 -> "☁️"
        45, 48 -> "🌫️"
        in 51..57 -> "🌦️"
        in 61..67 -> "🌧️"
        in 71..77 -> "🌨️"
        in 80..82 -> "🌦️"
        85, 86 -> "🌨️"
        in 95..99 -> "⛈️"
        else -> "🌡️"
    }

    // Ayrıntı kartı için etiketli satırlar (yalnızca mevcut değerler).
    fun details(s: WeatherSnapshot): List<Pair<String, String>> {
        // Rows come in a fixed order and a null field adds no row, so an all-null snapshot yields
        // an empty list.
        val out = mutableListOf<Pair<String, String>>()
        s.temp?.let { out += "Sıcaklık" to "${fmt1(it)}°C" }
        s.feels?.let { out += "Hissedilen" to "${fmt1(it)}°C" }
        s.humidity?.let { out += "Nem" to "%$it" }
        // Direction name and arrow are empty when windDir is null; trim removes only the
        // surrounding spaces this leaves.
        s.windKmh?.let { kmh ->
            out += "Rüzgar" to ("${kmh.roundToInt()} km/sa ${windDirName(s.windDir)} " +
                "${windArrow(s.windDir)}  (${beaufortText(kmh)})").trim()
        }
        s.gustKmh?.let { out += "Esinti (hamle)" to "${it.roundToInt()} km/sa" }
        s.cloud?.let { out += "Bulutluluk" to "%$it" }
        s.precip?.let { out += "Yağış" to "${fmt1(it)} mm" }
        s.pressure?.let { out += "Basınç" to "${it.roundToInt()} hPa" }
        return out
    }

    /**
     * One decimal with a dot separator regardless of device locale, e.g. 12.34 → "12.3".
     */
    private fun fmt1(v: Double) = String.format(Locale.US, "%.1f", v)
}
