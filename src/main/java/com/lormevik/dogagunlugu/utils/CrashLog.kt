package com.lormevik.dogagunlugu.utils

import android.os.Build
import android.util.Log
import com.lormevik.dogagunlugu.AppInfo
import com.lormevik.dogagunlugu.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.ArrayDeque

/**
 * Çökme raporlama yardımcısı.
 *
 * Uygulama içinde son N adımlık bir "kara kutu" tutar; çökmede o iz de rapora eklenir — böylece
 * hatayı yalnızca stack değil, çökmeden hemen önce ne yapıldığı da görünür.
 */
object CrashLog {

    /**
     * The trail keeps at most 40 steps, and the oldest are dropped first.
     */
    private const val MAX = 40
    /**
     * ArrayDeque is not thread-safe, so every access locks on the trail itself.
     */
    private val trail = ArrayDeque<Pair<Long, String>>()

    /**
     * This is volatile so a screen set on one thread is seen by the thread building a report.
     */
    @Volatile
    var currentScreen: String = "Harita"
        private set

    /** Kritik bir uygulama adımını iz defterine ekler (eski girdiler atılır). */
    fun add(step: String) {
        synchronized(trail) {
            // Step text is cut to 160 characters to keep each entry bounded.
            trail.addLast(System.currentTimeMillis() to step.take(160))
            while (trail.size > MAX) trail.removeFirst()
        }
    }

    fun screen(name: String) {
        currentScreen = name
        add("sayfa: $name")
    }

    /**
     * Ekranın kapandığını iz defterine yazar; kapanan ekran o anki ekransa
     * geçerli ekran "Harita"ya döner.
     */
    fun leave(name: String) {
        add("kapandı: $name")
        // This is a prefix match, so a current screen whose name begins with `name` is also reset.
        if (currentScreen.startsWith(name)) currentScreen = "Harita"
    }

    /** Son `n` adımı metne döker. */
    fun recentText(n: Int = 15): String = synchronized(trail) {
        // takeLast throws on a negative n and returns fewer lines if fewer are stored.
        trail.toList().takeLast(n).joinToString("\n") { (ts, s) ->
            "${fmt(ts, "HH:mm:ss")}  $s"
        }
    }

    /**
     * İzde en yeniden geriye doğru, adı `skip` öneklerinden hiçbiriyle başlamayan
     * son "sayfa: " girdisinin ekran adını döndürür; yoksa "Harita".
     */
    fun lastScreenExcept(vararg skip: String): String {
        // A snapshot is copied under the lock and then scanned without holding it.
        val list = synchronized(trail) { trail.toList() }
        for (i in list.indices.reversed()) {
            val s = list[i].second
            if (s.startsWith("sayfa: ")) {
                val name = s.removePrefix("sayfa: ")
                if (skip.none { name.startsWith(it) }) return name
            }
        }
        return "Harita"
    }

    /**
     * Yoldaki sorgu kısmını atar ve uzun kimlik parçalarını "{id}" ile değiştirir ki
     * farklı id'li aynı yollar tek bir biçimde görünsün.
     */
    fun cleanPath(path: String): String = path
        .substringBefore('?')
        .replace(Regex("/[0-9a-fA-F-]{16,}"), "/{id}")

    /** Etkinlik yaşam döngüsünü dinleyip iz defterine basan geri arama. */
    fun attach(app: android.app.Application) {
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: android.app.Activity, s: android.os.Bundle?) {
                // A non-null saved state means the activity is being recreated rather than first
                // created.
                add(if (s == null) "uygulama açıldı" else "uygulama açıldı (yeniden oluşturuldu)")
            }
            override fun onActivityResumed(a: android.app.Activity) = add("öne geldi")
            override fun onActivityPaused(a: android.app.Activity) = add("arkaya gitti")
            override fun onActivityStarted(a: android.app.Activity) {}
            override fun onActivityStopped(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, o: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses the
     * device time zone.
     */
    private fun fmt(ms: Long, pattern: String) =
        java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(java.util.Date(ms))

    /** Çökmeyi (ve kara kutudaki basamakları) ayrıntılı bir rapor JSON'una dönüştürür. */
    fun buildReport(thread: Thread, t: Throwable): JSONObject {
        val now = System.currentTimeMillis()
        val steps = JSONArray()
        // Steps are copied under the lock so concurrent add calls cannot change the deque
        // mid-iteration.
        synchronized(trail) {
            for ((ts, s) in trail) steps.put(JSONObject().put("t", ts).put("s", s))
        }
        // Kök nedeni bul — zincirin en altındaki istisna.
        var root = t
        // The identity check stops a throwable that names itself as its cause from looping
        // forever.
        while (root.cause != null && root.cause !== root) root = root.cause!!
        // The thrown exception's frames come first, so its own app frame wins over the root
        // cause's.
        val frames = (t.stackTrace.toList() + root.stackTrace.toList())
        val appFrame = frames.firstOrNull { it.className.startsWith("com.lormevik.dogagunlugu") }
        return JSONObject()
            .put("occurredAt", now)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("stage", AppInfo.STAGE)
            .put("buildType", BuildConfig.BUILD_TYPE)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("thread", thread.name)
            .put("screen", currentScreen)
            .put("exception", t.javaClass.name)
            .put("message", (t.message ?: "").take(500))
            // Kök neden farklıysa onu da ekle.
            .put("rootCause", if (root !== t) "${root.javaClass.name}: ${(root.message ?: "").take(300)}" else "")
            .put("where", appFrame?.let { "${it.className.substringAfterLast('.')}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: "")
            .put("stack", Log.getStackTraceString(t).take(16_000))
            .put("steps", steps)
    }

    /** Raporu okunaklı metne çevirir. */
    fun toText(r: JSONObject): String {
        // This local fmt shadows the object-level one inside toText.
        fun fmt(ms: Long) = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date(ms))
        fun fulldate(ms: Long) = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date(ms))
        return buildString {
            appendLine("Doğa Günlüğü hata raporu")
            appendLine("Zaman    : ${fulldate(r.optLong("occurredAt"))}")
            appendLine("Sürüm    : ${r.optString("appVersion")} (${r.optInt("versionCode")}) ${r.optString("buildType")}")
            appendLine("Cihaz    : ${r.optString("device")} · Android ${r.optString("android")}")
            appendLine("Ekran    : ${r.optString("screen")}")
            if (r.optString("where").isNotEmpty()) appendLine("Yer      : ${r.optString("where")}")
            appendLine("Hata     : ${r.optString("exception")}: ${r.optString("message")}")
            if (r.optString("rootCause").isNotEmpty()) appendLine("Kök neden: ${r.optString("rootCause")}")
            val steps = r.optJSONArray("steps")
            if (steps != null && steps.length() > 0) {
                appendLine()
                appendLine("Son adımlar:")
                for (i in 0 until steps.length()) {
                    // Entries that are not objects are skipped.
                    val s = steps.optJSONObject(i) ?: continue
                    appendLine("  ${fmt(s.optLong("t"))}  ${s.optString("s")}")
                }
            }
            appendLine()
            append(r.optString("stack"))
        }
    }

    /** Kaydedilmiş ham metni tekrar ayrıntılı rapor JSON'una çevirir (en iyi çaba). */
    fun parse(saved: String): JSONObject {
        // Valid JSON is returned as-is. In the fallback, the time, version and device describe the
        // moment of parsing, not the crash.
        return try {
            JSONObject(saved)
        } catch (e: Exception) {
            // Biçim bekleneninden farklıysa bile rapor kaybolmasın — zarf olarak sar.
            JSONObject()
                .put("occurredAt", System.currentTimeMillis())
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("stage", AppInfo.STAGE)
                .put("buildType", BuildConfig.BUILD_TYPE)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .put("screen", "?")
                .put("exception", saved.lineSequence().firstOrNull()?.substringBefore(':')?.take(200) ?: "")
                .put("message", saved.lineSequence().firstOrNull()?.substringAfter(':', "")?.trim()?.take(500) ?: "")
                .put("stack", saved.take(16_000))
                .put("steps", JSONArray())
        }
    }
}
