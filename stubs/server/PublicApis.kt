/*
 * STAND-IN (tests and local runs only; not part of the app). Replaces the public HTTP APIs the app
 * calls: Open-Meteo forecast (/v1/forecast, single and multi-point), archive (/v1/archive) and
 * elevation (/v1/elevation), and Overpass (/api/interpreter). Answers in each API's own shapes,
 * with values computed from the request: a smooth synthetic climate (temperature
 * from latitude, season, solar hour and height; clouds, rain and wind as slow waves over time and
 * place), sunrise/sunset from the solar declination, terrain height as a smooth function of
 * lat/lng, and a synthetic map of water sources and shelters (fixed per 0.02° cell) that the
 * Overpass query is evaluated against.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.SplittableRandom
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Routes each request by path to a synthetic Open-Meteo, Photon or Overpass handler, and turns any
 * MeteoError into a 400 JSON body with error and reason. The real services serve modelled weather,
 * a measured terrain model and OpenStreetMap data. Here every number comes from formulas of
 * latitude, longitude and time, or from a generator seeded per map cell. So repeating a request
 * for the same past times and places gives the same values.
 */
object PublicApis {
    fun handle(r: Req): Reply? = try {
        when (r.path) {
            "/v1/forecast" -> weather(r, archive = false)
            "/v1/archive" -> weather(r, archive = true)
            "/v1/elevation" -> elevation(r)
            "/api/interpreter" -> overpass(r)
            // Photon's search path; the backend has no route of its own there.
            "/api", "/api/" -> if ("q" in r.query) Photon.handle(r) else null
            else -> null
        }
    } catch (e: MeteoError) {
        json(JSONObject().put("error", true).put("reason", e.message), 400)
    }

    private class MeteoError(message: String) : Exception(message)

    // --- Open-Meteo ---

    private val UNITS = mapOf(
        "temperature_2m" to "°C", "apparent_temperature" to "°C", "relative_humidity_2m" to "%",
        "precipitation" to "mm", "precipitation_probability" to "%", "weather_code" to "wmo code",
        "cloud_cover" to "%", "pressure_msl" to "hPa", "wind_speed_10m" to "km/h",
        "wind_direction_10m" to "°", "wind_gusts_10m" to "km/h", "is_day" to "",
    )
    private val DAILY_UNITS = mapOf(
        "weather_code" to "wmo code", "temperature_2m_max" to "°C", "temperature_2m_min" to "°C",
        "precipitation_sum" to "mm", "precipitation_probability_max" to "%", "wind_speed_10m_max" to "km/h",
        "wind_gusts_10m_max" to "km/h", "sunrise" to "unixtime", "sunset" to "unixtime",
    )

    private fun coords(r: Req, name: String, lo: Double, hi: Double): List<Double> {
        val raw = r.query[name] ?: throw MeteoError("Parameter '$name' is required")
        return raw.split(",").map { s ->
            s.trim().toDoubleOrNull()?.takeIf { it in lo..hi } ?: throw MeteoError("Parameter '$name' is invalid: $s")
        }
    }

    private fun vars(r: Req, name: String, known: Set<String>): List<String> =
        (r.query[name] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }.onEach {
            if (it !in known) throw MeteoError("Cannot initialize WeatherVariable from invalid String value $it")
        }

    private fun weather(r: Req, archive: Boolean): Reply {
        val lats = coords(r, "latitude", -90.0, 90.0)
        val lngs = coords(r, "longitude", -180.0, 180.0)
        if (lats.size != lngs.size) throw MeteoError("Parameter 'latitude' and 'longitude' must have the same number of elements")
        val hourly = vars(r, "hourly", UNITS.keys)
        val daily = vars(r, "daily", DAILY_UNITS.keys)
        val current = if (archive) emptyList() else vars(r, "current", UNITS.keys)
        val out = lats.indices.map { i -> point(r, lats[i], lngs[i], archive, hourly, daily, current) }
        return json(if (out.size == 1) out[0] else JSONArray(out))
    }

    private fun point(
        r: Req, lat: Double, lng: Double, archive: Boolean,
        hourly: List<String>, daily: List<String>, current: List<String>,
    ): JSONObject {
        val tz = r.query["timezone"] ?: "GMT"
        // With "auto", the real Open-Meteo resolves the place's actual time zone. This stub only
        // rounds longitude/15 to whole hours, so longitude 29 gives offset 7200 and the zone name
        // "GMT+2".
        val offset = when (tz) {
            "auto" -> (lng / 15).roundToInt() * 3600
            "GMT", "UTC" -> 0
            else -> try { ZoneId.of(tz).rules.getOffset(Instant.now()).totalSeconds } catch (e: Exception) {
                throw MeteoError("Invalid timezone")
            }
        }
        val today = LocalDate.now(ZoneOffset.ofTotalSeconds(offset))
        fun date(name: String) = r.query[name]?.let {
            try { LocalDate.parse(it) } catch (e: Exception) { throw MeteoError("Invalid date format for '$name'") }
        }
        val start = date("start_date")
        val end = date("end_date")
        if ((start == null) != (end == null)) throw MeteoError("Parameter 'start_date' and 'end_date' must be set together")
        if (archive && start == null) throw MeteoError("Parameter 'start_date' is required")
        val first = start ?: today
        val last = end ?: today.plusDays((r.query["forecast_days"]?.toLongOrNull() ?: 7L).coerceIn(1, 16) - 1)
        if (last < first) throw MeteoError("End-date must be larger or equal than start-date")
        val (min, max) = if (archive) LocalDate.of(1940, 1, 1) to today else today.minusDays(92) to today.plusDays(16)
        if (first < min || last > max) throw MeteoError("Parameter 'start_date' is out of allowed range from $min to $max")

        // generationtime_ms is always 0.1, and latitude and longitude echo the request exactly.
        // The real API reports its actual timing and the coordinates of the grid cell it used.
        val o = JSONObject().put("latitude", lat).put("longitude", lng).put("generationtime_ms", 0.1)
            .put("utc_offset_seconds", offset).put("timezone", if (tz == "auto") "GMT" + "%+d".format(offset / 3600) else tz)
            .put("timezone_abbreviation", "%+03d".format(offset / 3600)).put("elevation", round1(height(lat, lng)))
        if (current.isNotEmpty()) {
            val t = Instant.now().epochSecond / 900 * 900
            val w = Wx(lat, lng, t)
            o.put("current_units", JSONObject().put("time", "unixtime").put("interval", "seconds").also { u -> current.forEach { u.put(it, UNITS[it]) } })
            o.put("current", JSONObject().put("time", t).put("interval", 900).also { c -> current.forEach { c.put(it, w.value(it)) } })
        }
        val days = generateSequence(first) { it.plusDays(1) }.takeWhile { it <= last }.toList()
        if (hourly.isNotEmpty()) {
            val times = days.flatMap { d -> (0 until 24).map { h -> d.toEpochDay() * 86400 + h * 3600 - offset } }
            val wx = times.map { Wx(lat, lng, it) }
            o.put("hourly_units", JSONObject().put("time", "unixtime").also { u -> hourly.forEach { u.put(it, UNITS[it]) } })
            o.put("hourly", JSONObject().put("time", JSONArray(times)).also { h ->
                hourly.forEach { v -> h.put(v, JSONArray(wx.map { it.value(v) })) }
            })
        }
        if (daily.isNotEmpty()) {
            val d = JSONObject().put("time", JSONArray(days.map { it.toEpochDay() * 86400 - offset }))
            val perDay = days.map { day -> (0 until 24).map { h -> Wx(lat, lng, day.toEpochDay() * 86400 + h * 3600 - offset) } }
            for (v in daily) d.put(v, JSONArray(days.indices.map { i ->
                val hs = perDay[i]
                when (v) {
                    "weather_code" -> hs.maxOf { it.code }
                    "temperature_2m_max" -> hs.maxOf { it.temp }
                    "temperature_2m_min" -> hs.minOf { it.temp }
                    "precipitation_sum" -> round1(hs.sumOf { it.precip })
                    "precipitation_probability_max" -> hs.maxOf { it.precipProb }
                    "wind_speed_10m_max" -> hs.maxOf { it.wind }
                    "wind_gusts_10m_max" -> hs.maxOf { it.gust }
                    "sunrise" -> sun(lat, lng, days[i].toEpochDay()).first
                    else -> sun(lat, lng, days[i].toEpochDay()).second
                }
            }))
            o.put("daily_units", JSONObject().put("time", "unixtime").also { u -> daily.forEach { u.put(it, DAILY_UNITS[it]) } })
            o.put("daily", d)
        }
        return o
    }

    /** Sunrise and sunset (unix s) of the day around local solar noon; polar day/night collapse to the day's ends or noon. */
    private fun sun(lat: Double, lng: Double, epochDay: Long): Pair<Long, Long> {
        val doy = LocalDate.ofEpochDay(epochDay).dayOfYear
        val decl = Math.toRadians(23.44) * sin(2 * PI * (284 + doy) / 365.0)
        val phi = Math.toRadians(lat.coerceIn(-89.9, 89.9))
        val cosH = (sin(Math.toRadians(-0.833)) - sin(phi) * sin(decl)) / (cos(phi) * cos(decl))
        val noon = epochDay * 86400 + ((12 - lng / 15) * 3600).roundToLong()
        val half = when {
            cosH >= 1 -> 0L
            cosH <= -1 -> 43_200L
            else -> (Math.toDegrees(acos(cosH)) / 15 * 3600).roundToLong()
        }
        return (noon - half) to (noon + half)
    }

    /** The synthetic weather at one place and hour (unix seconds). */
    private class Wx(lat: Double, lng: Double, t: Long) {
        val cloud: Int
        val temp: Double
        val feels: Double
        val humidity: Int
        val precip: Double
        val precipProb: Int
        val wind: Double
        val gust: Double
        val windDir: Int
        val pressure: Double
        val isDay: Int
        val code: Int

        init {
            val days = t / 86400.0
            fun wave(period: Double, phase: Double) = sin(2 * PI * days / period + phase)
            cloud = (50 + 50 * wave(3.3, lat * 1.3 - lng * 0.7) * (0.7 + 0.3 * wave(1.1, lng * 2.1))).roundToInt().coerceIn(0, 100)
            val doy = LocalDate.ofEpochDay(floor(days).toLong()).dayOfYear
            val season = -cos(2 * PI * (doy - 20) / 365.25) * 0.18 * abs(lat) * (if (lat >= 0) 1 else -1)
            val solarHour = ((t / 3600.0 + lng / 15) % 24 + 24) % 24
            val diurnal = (3 + 4 * (1 - cloud / 100.0)) * cos(2 * PI * (solarHour - 15) / 24)
            val h = height(lat, lng)
            temp = round1(28 - 0.4 * abs(lat) + season + diurnal - 6.5 * h / 1000 + 2.5 * wave(4.7, lat * 0.9 + lng * 0.4))
            humidity = (45 + 0.45 * cloud - 1.5 * diurnal).roundToInt().coerceIn(10, 100)
            precip = if (cloud > 70) round1(((cloud - 70) / 30.0).let { it * it } * 3.0) else 0.0
            precipProb = ((cloud - 40) * 2).coerceIn(0, 100)
            wind = round1(6 + 14 * (0.5 + 0.5 * wave(2.6, lat * 0.5 + lng * 1.1)) + h / 250)
            gust = round1(wind * 1.5 + 3)
            windDir = ((240 + 100 * wave(3.9, lng)).roundToInt() % 360 + 360) % 360
            pressure = round1(1013 + 10 * wave(5.3, lat * 0.3) - (cloud - 50) * 0.08)
            feels = round1(temp - wind * 0.06 + (humidity - 50) * 0.03)
            val (rise, set) = sun(lat, lng, floor(days + lng / 360).toLong())
            isDay = if (t in rise until set) 1 else 0
            code = when {
                precip > 0 && temp <= 0 -> if (precip > 1.5) 73 else 71
                precip > 1.5 -> 63
                precip > 0.5 -> 61
                precip > 0 -> 51
                humidity >= 97 && wind < 8 -> 45
                cloud >= 88 -> 3
                cloud >= 60 -> 2
                cloud >= 25 -> 1
                else -> 0
            }
        }

        fun value(name: String): Number = when (name) {
            "temperature_2m" -> temp
            "apparent_temperature" -> feels
            "relative_humidity_2m" -> humidity
            "precipitation" -> precip
            "precipitation_probability" -> precipProb
            "weather_code" -> code
            "cloud_cover" -> cloud
            "pressure_msl" -> pressure
            "wind_speed_10m" -> wind
            "wind_direction_10m" -> windDir
            "wind_gusts_10m" -> gust
            else -> isDay
        }
    }

    /** Terrain height in metres: smooth hills and ranges, 0 where the waves dip below sea level. */
    fun height(lat: Double, lng: Double): Double = max(
        0.0,
        700 + 600 * sin(lat * 3.1) * cos(lng * 2.3) + 350 * sin(lat * 11.7 + lng * 7.3) + 120 * sin(lat * 41.0 - lng * 37.0),
    )

    private fun round1(v: Double) = Math.round(v * 10) / 10.0

    /**
     * The real endpoint reads a terrain model. Here the heights come from the wave formula in
     * height, so hills and sea-level areas match no real geography.
     */
    private fun elevation(r: Req): Reply {
        val lats = coords(r, "latitude", -90.0, 90.0)
        val lngs = coords(r, "longitude", -180.0, 180.0)
        if (lats.size != lngs.size) throw MeteoError("Parameter 'latitude' and 'longitude' must have the same number of elements")
        if (lats.size > 100) throw MeteoError("Parameter 'latitude' must not exceed 100 coordinates.")
        return json(JSONObject().put("elevation", JSONArray(lats.indices.map { round1(height(lats[it], lngs[it])) })))
    }

    // --- Overpass ---

    private const val CELL = 0.02
    private class Feature(val type: String, val id: Long, val lat: Double, val lng: Double, val tags: JSONObject)
    private val CATALOG = listOf(
        Triple("node", "amenity", "drinking_water"), Triple("node", "natural", "spring"),
        Triple("node", "amenity", "water_point"), Triple("node", "amenity", "shelter"),
        Triple("way", "amenity", "shelter"), Triple("node", "tourism", "alpine_hut"),
        Triple("way", "tourism", "wilderness_hut"), Triple("node", "tourism", "camp_site"),
        Triple("way", "tourism", "camp_site"), Triple("node", "tourism", "picnic_site"),
    )
    private val PLACES = listOf("Karaçam", "Ardıç", "Yayla", "Kuzey", "Meşeli", "Sarıkaya", "Göl", "Kartal")
    private val NAMES = mapOf(
        "drinking_water" to "Çeşmesi", "spring" to "Pınarı", "water_point" to "Su Deposu", "shelter" to "Sığınağı",
        "alpine_hut" to "Dağ Evi", "wilderness_hut" to "Kulübesi", "camp_site" to "Kamp Alanı", "picnic_site" to "Piknik Alanı",
    )
    private val STATEMENT = Regex("""(node|way|nwr)\["(\w+)"(=|~)"([^"]*)"]\(([-\d.]+),([-\d.]+),([-\d.]+),([-\d.]+)\)""")

    /** The features of one 0.02° cell: 0–2, fixed by the cell alone. */
    private fun cell(cx: Int, cy: Int): List<Feature> {
        val rnd = SplittableRandom(cx * 1_000_003L + cy * 7_919L)
        return (0 until rnd.nextInt(3)).map { i ->
            val (type, key, value) = CATALOG[rnd.nextInt(CATALOG.size)]
            val tags = JSONObject().put(key, value)
            if (rnd.nextInt(10) < 6) tags.put("name", PLACES[rnd.nextInt(PLACES.size)] + " " + NAMES[value])
            val id = 100_000_000L + Math.floorMod(cx * 31_337L + cy * 1_000_033L + i, 9_000_000_000L)
            Feature(type, id, (cy + rnd.nextDouble()) * CELL, (cx + rnd.nextDouble()) * CELL, tags)
        }
    }

    private fun overpass(r: Req): Reply {
        val q = r.query["data"] ?: return Reply(400, "text/plain; charset=utf-8", "Error: no query given".toByteArray())
        // Only simple tag filters with a bounding box are understood. Each matching statement is
        // run on its own and the results are merged. Everything else in the real Overpass language
        // (sets, areas, around, nested filters) is skipped rather than evaluated.
        val statements = STATEMENT.findAll(q).toList()
        if (!q.contains("[out:json]") || statements.isEmpty())
            return Reply(400, "text/plain; charset=utf-8", "Error: line 1: parse error: query not understood".toByteArray())
        // The output statement, e.g. "out center 400;": its options and element limit.
        val out = Regex("""(?:^|;)\s*out\b([^;]*)""").find(q)?.groupValues?.get(1) ?: ""
        val limit = Regex("""\d+""").find(out)?.value?.toInt() ?: Int.MAX_VALUE
        val center = out.contains("center")
        val found = LinkedHashMap<String, Feature>()
        for (m in statements) {
            val (type, key, op, value) = m.destructured
            val (s, w, n, e) = m.groupValues.drop(5).map { it.toDouble() }
            if ((n - s) * (e - w) / (CELL * CELL) > 200_000) return Reply(400, "text/plain; charset=utf-8", "Error: runtime error: Query area too large".toByteArray())
            val match: (String) -> Boolean = if (op == "=") { v -> v == value } else Regex(value).let { re -> { v -> re.containsMatchIn(v) } }
            for (cy in floor(s / CELL).toInt()..floor(n / CELL).toInt()) for (cx in floor(w / CELL).toInt()..floor(e / CELL).toInt()) {
                for (f in cell(cx, cy)) {
                    if ((type == "nwr" || f.type == type) && f.tags.has(key) && match(f.tags.getString(key)) &&
                        f.lat in s..n && f.lng in w..e) found["${f.type}${f.id}"] = f
                }
            }
        }
        val elements = JSONArray()
        for (f in found.values.take(min(limit, found.size))) {
            // Ways carry no nodes list, and without center they have no position at all. The real
            // Overpass default output lists each way's node ids.
            val el = JSONObject().put("type", f.type).put("id", f.id)
            val lat = Math.round(f.lat * 1e7) / 1e7
            val lon = Math.round(f.lng * 1e7) / 1e7
            if (f.type == "node") el.put("lat", lat).put("lon", lon)
            else if (center) el.put("center", JSONObject().put("lat", lat).put("lon", lon))
            elements.put(el.put("tags", f.tags))
        }
        // The osm3s timestamp is the current time here, not the age of the map data.
        return json(JSONObject().put("version", 0.6).put("generator", "Overpass API (stand-in)")
            .put("osm3s", JSONObject().put("timestamp_osm_base", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()))
            .put("elements", elements))
    }
}
