/*
 * Keeps the app's user settings in one SharedPreferences file and mirrors each setting in a
 * StateFlow, so screens can observe changes. init must run before anything else. It binds the
 * store to the application context, runs a one-time map-style reset, makes sure an install id
 * exists, and fills every flow through reload. Each setter updates its flow first and then writes
 * its key with apply, so observers see the new value before the disk write ends. Export and import
 * move a subset of settings as string maps, and import ends by reloading every flow.
 */
package com.lormevik.dogagunlugu.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SettingsRepository {
    /**
     * Setters, reload, installId and importSettings touch prefs directly, so calling them before
     * init throws UninitializedPropertyAccessException; only saveCrash and consumeCrash check
     * isInitialized first.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context
    const val PREFS_NAME = "DogaGunluguPrefs"

    private const val KEY_THEME = "themeMode"
    private const val KEY_PALETTE = "paletteId"
    private const val KEY_MAP_STYLE = "mapStyle"
    private const val KEY_REC_MODE = "recordingMode"
    private const val KEY_USER = "userName"
    private const val KEY_VISIBLE_ROUTES = "visibleRouteIds"
    private const val KEY_FULLSCREEN = "fullscreen"
    private const val KEY_TRAILS = "trailsOverlay"
    private const val KEY_CAT_FILTER = "noteCategoryFilter"
    private const val KEY_DAYLIGHT = "daylightWarning"
    private const val KEY_WEATHER_AUTO = "weatherAuto"
    private const val KEY_PROXIMITY = "proximityAlerts"
    private const val KEY_PROXIMITY_RADIUS = "proximityRadius"
    private const val KEY_ALARM_SOUND = "areaAlarmSound"
    private const val KEY_BARO_P0 = "baroSeaLevelHpa"
    private const val KEY_POI_LAYER = "poiLayer"
    private const val KEY_STORM_ALERT = "stormAlerts"
    /**
     * Flag marking that the one-time map-style reset in init has already run for this preferences
     * file.
     */
    private const val KEY_LAYER_MIG_V4 = "layerDefaultV4"

    private const val KEY_RETURN_ADVISOR = "returnAdvisor"
    /**
     * Same shape as the other setters: the flow is updated synchronously and the key is persisted
     * asynchronously.
     */
    fun setAlarmSound(v: Boolean) { _alarmSound.value = v; prefs.edit().putBoolean(KEY_ALARM_SOUND, v).apply() }

    fun setBaroP0(v: Float) { _baroP0.value = v; prefs.edit().putFloat(KEY_BARO_P0, v).apply() }

    @Synchronized
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        // The application context is stored instead of the caller's, so a short-lived component
        // passed in is not retained by this singleton.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Tek seferlik geçiş: harita stili varsayılana çekilir.
        if (!prefs.getBoolean(KEY_LAYER_MIG_V4, false)) {
            // When the flag is absent, any stored map style is overwritten with DEFAULT_MAP_STYLE.
            // The flag is set in the same edit, so later launches skip this step.
            prefs.edit().putString(KEY_MAP_STYLE, DEFAULT_MAP_STYLE).putBoolean(KEY_LAYER_MIG_V4, true).apply()
        }
        // The return value is ignored; the call only ensures an id is stored before reload runs.
        installId()
        reload()
    }

    @Synchronized
    fun installId(): String {
        // A missing or blank stored id triggers generation of a new random UUID. Any other value
        // is returned unchanged on every call.
        val existing = prefs.getString("installId", null)
        if (!existing.isNullOrBlank()) return existing
        val new = UUID.randomUUID().toString()
        // commit writes synchronously, so the new id is on disk before it is returned. Combined
        // with @Synchronized, two threads cannot each create a different id.
        prefs.edit().putString("installId", new).commit()
        return new
    }

    /**
     * Until init calls reload, the flows hold the constructor defaults, which match the defaults
     * reload uses for absent keys.
     */
    private val _themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _paletteId = MutableStateFlow("orman")
    val paletteId: StateFlow<String> = _paletteId.asStateFlow()

    const val DEFAULT_MAP_STYLE = "LIBERTY"

    private val _mapStyle = MutableStateFlow(DEFAULT_MAP_STYLE)
    val mapStyle: StateFlow<String> = _mapStyle.asStateFlow()

    private val _recordingMode = MutableStateFlow(RecordingMode.BALANCED)
    val recordingMode: StateFlow<RecordingMode> = _recordingMode.asStateFlow()

    private val _userName = MutableStateFlow<String?>(null)
    val userName: StateFlow<String?> = _userName.asStateFlow()

    /**
     * Falls back to the fixed label when the name is null, empty or only whitespace.
     */
    fun displayName(): String = _userName.value?.takeIf { it.isNotBlank() } ?: "Doğa Günlüğü kullanıcısı"

    /**
     * Persisted as a set of decimal strings, because SharedPreferences string sets cannot hold
     * integers.
     */
    private val _visibleRouteIds = MutableStateFlow<Set<Int>>(emptySet())
    val visibleRouteIds: StateFlow<Set<Int>> = _visibleRouteIds.asStateFlow()

    private val _fullscreen = MutableStateFlow(true)
    val fullscreen: StateFlow<Boolean> = _fullscreen.asStateFlow()

    private val _trailsOverlay = MutableStateFlow(false)
    /** Haritada patika katmanı gösterilsin mi. */
    val trailsOverlay: StateFlow<Boolean> = _trailsOverlay.asStateFlow()

    private val _categoryFilter = MutableStateFlow<Set<Int>>(emptySet())
    /** Not kategorisi filtresi. */
    val categoryFilter: StateFlow<Set<Int>> = _categoryFilter.asStateFlow()

    private val _daylightWarning = MutableStateFlow(true)
    /** Gün ışığı uyarısı açık mı. */
    val daylightWarning: StateFlow<Boolean> = _daylightWarning.asStateFlow()

    private val _weatherAuto = MutableStateFlow(true)
    /** Hava durumu otomatik eklensin mi. */
    val weatherAuto: StateFlow<Boolean> = _weatherAuto.asStateFlow()

    private val _proximityEnabled = MutableStateFlow(true)
    /** Alanlara yaklaşınca bildir. */
    val proximityEnabled: StateFlow<Boolean> = _proximityEnabled.asStateFlow()

    private val _proximityRadius = MutableStateFlow(150)
    /** Alan yakınlık uyarısı için varsayılan yarıçap (metre). */
    val proximityRadius: StateFlow<Int> = _proximityRadius.asStateFlow()

    private val _alarmSound = MutableStateFlow(true)
    /** Alan alarmı sesi açık mı. */
    val alarmSound: StateFlow<Boolean> = _alarmSound.asStateFlow()

    private val _baroP0 = MutableStateFlow(0f)
    /** Barometrik irtifa kalibrasyonu: deniz seviyesi basıncı (hPa). */
    val baroP0: StateFlow<Float> = _baroP0.asStateFlow()

    private val _poiLayer = MutableStateFlow(false)
    /** Çevredeki ilgi noktaları haritada gösterilsin mi. */
    val poiLayer: StateFlow<Boolean> = _poiLayer.asStateFlow()

    private val _stormAlerts = MutableStateFlow(true)
    /** Yaklaşan fırtına/sağanak için bildirim. */
    val stormAlerts: StateFlow<Boolean> = _stormAlerts.asStateFlow()

    private val _returnAdvisor = MutableStateFlow(true)
    /** Geri dönüş tavsiyesi. */
    val returnAdvisor: StateFlow<Boolean> = _returnAdvisor.asStateFlow()
    fun setPoiLayer(v: Boolean) { _poiLayer.value = v; prefs.edit().putBoolean(KEY_POI_LAYER, v).apply() }

    fun setStormAlerts(v: Boolean) { _stormAlerts.value = v; prefs.edit().putBoolean(KEY_STORM_ALERT, v).apply() }

    fun setReturnAdvisor(v: Boolean) { _returnAdvisor.value = v; prefs.edit().putBoolean(KEY_RETURN_ADVISOR, v).apply() }

    fun setWeatherAuto(value: Boolean) {
        _weatherAuto.value = value
        prefs.edit().putBoolean(KEY_WEATHER_AUTO, value).apply()
    }

    fun setProximityEnabled(value: Boolean) {
        _proximityEnabled.value = value
        prefs.edit().putBoolean(KEY_PROXIMITY, value).apply()
    }

    fun setProximityRadius(value: Int) {
        // The radius is clamped to 30..2000 metres, so 10 is stored as 30, 5000 as 2000, and 150
        // unchanged. reload reads the stored int without clamping.
        val v = value.coerceIn(30, 2000)
        _proximityRadius.value = v
        prefs.edit().putInt(KEY_PROXIMITY_RADIUS, v).apply()
    }

    fun removeAvatar(context: Context) {
        // A failed delete is swallowed, and observers are still notified so they re-read whatever
        // file remains.
        runCatching { avatarFile(context).delete() }
        notifyAvatarChanged()
    }

    fun reload() {
        // valueOf throws for a stored name that matches no enum constant, and runCatching turns
        // that into the SYSTEM default.
        _themeMode.value = runCatching { ThemeMode.valueOf(prefs.getString(KEY_THEME, "SYSTEM")!!) }
            .getOrDefault(ThemeMode.SYSTEM)
        _paletteId.value = prefs.getString(KEY_PALETTE, "orman") ?: "orman"
        _mapStyle.value = prefs.getString(KEY_MAP_STYLE, DEFAULT_MAP_STYLE) ?: DEFAULT_MAP_STYLE
        _recordingMode.value = runCatching { RecordingMode.valueOf(prefs.getString(KEY_REC_MODE, "BALANCED")!!) }
            .getOrDefault(RecordingMode.BALANCED)
        _userName.value = prefs.getString(KEY_USER, null)
        // Entries that are not integers are dropped, so a stored set {"3","x","7"} becomes {3, 7}.
        _visibleRouteIds.value = prefs.getStringSet(KEY_VISIBLE_ROUTES, emptySet())
            .orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        _fullscreen.value = prefs.getBoolean(KEY_FULLSCREEN, true)
        _trailsOverlay.value = prefs.getBoolean(KEY_TRAILS, false)
        _daylightWarning.value = prefs.getBoolean(KEY_DAYLIGHT, true)
        _weatherAuto.value = prefs.getBoolean(KEY_WEATHER_AUTO, true)
        _proximityEnabled.value = prefs.getBoolean(KEY_PROXIMITY, true)
        _proximityRadius.value = prefs.getInt(KEY_PROXIMITY_RADIUS, 150)
        _alarmSound.value = prefs.getBoolean(KEY_ALARM_SOUND, true)
        _baroP0.value = prefs.getFloat(KEY_BARO_P0, 0f)
        _poiLayer.value = prefs.getBoolean(KEY_POI_LAYER, false)
        _stormAlerts.value = prefs.getBoolean(KEY_STORM_ALERT, true)
        _returnAdvisor.value = prefs.getBoolean(KEY_RETURN_ADVISOR, true)
        _categoryFilter.value = prefs.getStringSet(KEY_CAT_FILTER, emptySet())
            .orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
        // Bumping the version here makes avatar observers refresh after a reload, for example
        // after an import.
        _avatarVersion.value++
    }

    fun setFullscreen(value: Boolean) {
        _fullscreen.value = value
        prefs.edit().putBoolean(KEY_FULLSCREEN, value).apply()
    }

    fun setTrailsOverlay(value: Boolean) {
        _trailsOverlay.value = value
        prefs.edit().putBoolean(KEY_TRAILS, value).apply()
    }

    fun setDaylightWarning(value: Boolean) {
        _daylightWarning.value = value
        prefs.edit().putBoolean(KEY_DAYLIGHT, value).apply()
    }

    fun setCategoryFilter(ids: Set<Int>) {
        _categoryFilter.value = ids
        // Ids are converted to strings for storage; reload parses them back and drops any that
        // fail.
        prefs.edit().putStringSet(KEY_CAT_FILTER, ids.map { it.toString() }.toSet()).apply()
    }

    fun setThemeMode(mode: ThemeMode) {
        _themeMode.value = mode
        prefs.edit().putString(KEY_THEME, mode.name).apply()
    }

    fun setPalette(id: String) {
        _paletteId.value = id
        prefs.edit().putString(KEY_PALETTE, id).apply()
    }

    fun setMapStyle(style: String) {
        _mapStyle.value = style
        prefs.edit().putString(KEY_MAP_STYLE, style).apply()
    }

    fun setRecordingMode(mode: RecordingMode) {
        _recordingMode.value = mode
        prefs.edit().putString(KEY_REC_MODE, mode.name).apply()
    }

    fun setUserName(name: String) {
        _userName.value = name
        prefs.edit().putString(KEY_USER, name).apply()
    }

    fun setVisibleRouteIds(ids: Set<Int>) {
        _visibleRouteIds.value = ids
        prefs.edit().putStringSet(KEY_VISIBLE_ROUTES, ids.map { it.toString() }.toSet()).apply()
    }

    private val _avatarVersion = MutableStateFlow(0)
    /** Avatar değişince ve ayarlar yeniden yüklenince artar. */
    val avatarVersion: StateFlow<Int> = _avatarVersion.asStateFlow()

    fun avatarFile(context: Context): File {
        // mkdirs runs on every call, so the profile directory exists before a caller writes the
        // returned file.
        val dir = File(context.filesDir, "profile").also { it.mkdirs() }
        return File(dir, "avatar.jpg")
    }

    /** Not yazarının fotoğraf dosyası. */
    fun authorAvatarFile(context: Context, authorId: String): File {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore,
        // and the result is cut to 64 characters, so "a b/c" maps to "authors/a_b_c.jpg".
        val safe = authorId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)
        val dir = File(context.filesDir, "authors").also { it.mkdirs() }
        return File(dir, "$safe.jpg")
    }

    /**
     * Callers should invoke this after writing or replacing the avatar file, because avatarFile
     * itself triggers no notification.
     */
    fun notifyAvatarChanged() { _avatarVersion.value++ }

    private const val KEY_CRASH = "LAST_CRASH"

    /** Senkron yazar. */
    fun saveCrash(text: String) {
        // This check lets the method be called before init, where it silently does nothing. commit
        // makes sure the text is on disk before the call returns.
        if (!::prefs.isInitialized) return
        prefs.edit().putString(KEY_CRASH, text).commit()
    }

    /** Okununca silinir. */
    fun consumeCrash(): String? {
        // Returns null before init. The stored text is removed with apply, so a second call
        // returns null.
        if (!::prefs.isInitialized) return null
        val c = prefs.getString(KEY_CRASH, null)
        if (c != null) prefs.edit().remove(KEY_CRASH).apply()
        return c
    }

    /** Dışa/yedeğe taşınacak ayarlar. Görünür rotalar ve kategori filtresi dahil değildir. */
    fun exportableSettings(): Map<String, String> = buildMap {
        put(KEY_THEME, _themeMode.value.name)
        put(KEY_PALETTE, _paletteId.value)
        put(KEY_MAP_STYLE, _mapStyle.value)
        put(KEY_REC_MODE, _recordingMode.value.name)
        _userName.value?.let { put(KEY_USER, it) }
        put("installId", installId())
        put(KEY_WEATHER_AUTO, _weatherAuto.value.toString())
        put(KEY_PROXIMITY, _proximityEnabled.value.toString())
        put(KEY_PROXIMITY_RADIUS, _proximityRadius.value.toString())
    }

    fun importSettings(values: Map<String, String>) {
        val e = prefs.edit()
        // These strings are copied without validation. An invalid theme or recording-mode name
        // falls back to its default when reload parses it.
        for (k in listOf(KEY_THEME, KEY_PALETTE, KEY_MAP_STYLE, KEY_REC_MODE, KEY_USER)) {
            values[k]?.let { e.putString(k, it) }
        }
        values["installId"]?.takeIf { it.isNotBlank() }?.let { e.putString("installId", it) }
        // toBooleanStrictOrNull accepts only exactly "true" or "false", so a value such as "True"
        // or "1" is skipped and the stored setting stays as it was.
        values[KEY_WEATHER_AUTO]?.toBooleanStrictOrNull()?.let { e.putBoolean(KEY_WEATHER_AUTO, it) }
        values[KEY_PROXIMITY]?.toBooleanStrictOrNull()?.let { e.putBoolean(KEY_PROXIMITY, it) }
        values[KEY_PROXIMITY_RADIUS]?.toIntOrNull()?.let { e.putInt(KEY_PROXIMITY_RADIUS, it) }
        // Görünür rotalar ve kategori filtresi sıfırlanır.
        e.remove(KEY_VISIBLE_ROUTES).remove(KEY_CAT_FILTER)
        // commit finishes the write before reload republishes every flow from the store. Keys
        // missing from the map keep their previously stored values.
        e.commit()
        reload()
    }
}
