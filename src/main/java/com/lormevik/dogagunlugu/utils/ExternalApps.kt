/*
 * Hands work off to other apps through Intents: map directions and point views in Google or
 * Yandex, a geo: app chooser, opening and sharing app files, sharing text or a location message,
 * and opening system settings pages. Every launch goes through safeStart, which returns false
 * instead of throwing. Callers use that boolean to walk a fallback chain, from an app pinned by
 * package to a plain app scheme to a web URL, and show a short Toast only when the last step
 * fails. Some share and settings methods ignore the result and fail silently. File methods turn
 * the File into a FileProvider content URI and grant read permission on both the inner intent and
 * its chooser.
 */
package com.lormevik.dogagunlugu.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dış uygulama entegrasyonları: haritada rota/konum açma, dosya açma/paylaşma.
 */
object ExternalApps {

    /**
     * Passed to setPackage in the directions methods, so an intent is offered to one specific app
     * and not to any handler.
     */
    const val PKG_GOOGLE_MAPS = "com.google.android.apps.maps"
    const val PKG_YANDEX_NAVI = "ru.yandex.yandexnavi"
    const val PKG_YANDEX_MAPS = "ru.yandex.yandexmaps"

    // --- Yardımcılar ---

    /** Uygulama-içi dosya için FileProvider listesindeki güvenli içerik uri'si. */
    fun fileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    private fun safeStart(context: Context, intent: Intent): Boolean {
        return try {
            // A non-Activity context, such as an application or service, needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity. The flag is added to the caller's own
            // intent object.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // No app can handle the intent, so return false and let the caller try its next
            // fallback.
            false
        } catch (_: Exception) {
            // Any other launch failure, such as a SecurityException, also becomes false, so
            // callers see one result for every kind of failure.
            false
        }
    }

    // --- Haritada açıp rota çizdirme ---

    /** Google Haritalar'da hedefe rota başlatır (kurulu değilse tarayıcıya düşer). */
    fun directionsGoogle(context: Context, lat: Double, lng: Double) {
        // Locale.US keeps the decimal separator a dot on every device. For example, 41.0082,
        // 28.9784 becomes "41.008200,28.978400", where a Turkish locale would write commas.
        val dest = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        val web = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$dest")
        // The web URL is pinned to the Google Maps package. If that app is missing, startActivity
        // throws and safeStart returns false.
        val intent = Intent(Intent.ACTION_VIEW, web).setPackage(PKG_GOOGLE_MAPS)
        if (safeStart(context, intent)) return
        // The same URL is tried again without a package so a browser can take it. The toast
        // appears only if both attempts fail.
        if (!safeStart(context, Intent(Intent.ACTION_VIEW, web)))
            Toast.makeText(context, "Google Haritalar açılamadı", Toast.LENGTH_SHORT).show()
    }

    /** Yandex'de hedefe rota başlatır (Navigator → Yandex Haritalar → web yedeği). */
    fun directionsYandex(context: Context, lat: Double, lng: Double) {
        // The Navigator's own scheme, with the destination passed as lat_to/lon_to. It is tried
        // first, pinned to the Navigator package.
        val navi = Uri.parse(
            String.format(Locale.US, "yandexnavi://build_route_on_map?lat_to=%.6f&lon_to=%.6f", lat, lng)
        )
        val naviIntent = Intent(Intent.ACTION_VIEW, navi).setPackage(PKG_YANDEX_NAVI)
        if (safeStart(context, naviIntent)) return

        // Shared by the app-scheme and web fallbacks. For example, 41.0082, 28.9784 gives
        // "~41.008200,28.978400".
        val rtext = String.format(Locale.US, "~%.6f,%.6f", lat, lng)
        val ymaps = Uri.parse("yandexmaps://maps.yandex.com/?rtext=$rtext&rtt=auto")
        // No package pin here, so any app registered for the yandexmaps scheme can take it.
        if (safeStart(context, Intent(Intent.ACTION_VIEW, ymaps))) return

        // The web fallback passes rtext through Uri.encode before putting it in the query. The
        // app-scheme URI above uses it raw.
        val web = Uri.parse("https://yandex.com.tr/harita/?rtext=${Uri.encode(rtext)}&rtt=auto")
        if (!safeStart(context, Intent(Intent.ACTION_VIEW, web)))
            Toast.makeText(context, "Yandex açılamadı", Toast.LENGTH_SHORT).show()
    }

    /** Google Haritalar'da noktayı gösterir (rota değil). */
    fun openGoogleMaps(context: Context, lat: Double, lng: Double) {
        // Unlike directionsGoogle, this makes a single attempt with no package pin, so whatever
        // handles https URLs opens the search.
        val q = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        val web = Uri.parse("https://www.google.com/maps/search/?api=1&query=$q")
        if (!safeStart(context, Intent(Intent.ACTION_VIEW, web)))
            Toast.makeText(context, "Google Haritalar açılamadı", Toast.LENGTH_SHORT).show()
    }

    /** Yandex Haritalar'da noktayı gösterir (uygulama → web yedeği). */
    fun openYandexMaps(context: Context, lat: Double, lng: Double) {
        // For example, lat 41.0 and lng 29.0 give pt "29.000000,41.000000".
        val pt = String.format(Locale.US, "%.6f,%.6f", lng, lat) // ymaps pt = lon,lat
        val ymaps = Uri.parse("yandexmaps://maps.yandex.com/?pt=$pt&z=16&l=map")
        // The app scheme is tried first. The same pt query string is reused unchanged for the web
        // fallback.
        if (safeStart(context, Intent(Intent.ACTION_VIEW, ymaps))) return
        val web = Uri.parse("https://yandex.com.tr/harita/?pt=$pt&z=16&l=map")
        if (!safeStart(context, Intent(Intent.ACTION_VIEW, web)))
            Toast.makeText(context, "Yandex Haritalar açılamadı", Toast.LENGTH_SHORT).show()
    }

    /** geo: uri'si — kurulu harita uygulamalarını seçenek olarak sunar. */
    fun openGeoChooser(context: Context, lat: Double, lng: Double, label: String) {
        val q = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        // Builds "geo:lat,lng?q=lat,lng(label)". The label is encoded so spaces or parentheses in
        // it cannot break the query.
        val geo = Uri.parse("geo:$q?q=$q(${Uri.encode(label)})")
        // Wrapping the intent in a chooser shows the picker even when the user has set a default
        // map app.
        val chooser = Intent.createChooser(Intent(Intent.ACTION_VIEW, geo), "Hangi uygulamayla açılsın?")
        if (!safeStart(context, chooser))
            Toast.makeText(context, "Uygun uygulama bulunamadı", Toast.LENGTH_SHORT).show()
    }

    // --- Dosya açma / paylaşma ---

    /** Dosyayı harici bir uygulamada açar (oynatma/aç). */
    fun openFile(context: Context, file: File, mime: String) {
        // The try also covers fileUri. FileProvider.getUriForFile throws for a file outside the
        // paths configured for the packageName + ".fileprovider" authority, and that ends up in
        // the catch toast.
        try {
            val uri = fileUri(context, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Data and type are set in one call because setData clears the type and setType
                // clears the data.
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Birlikte aç")
            // The read grant is added to the chooser as well as the inner intent, so the app
            // picked from it can read the content URI.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (!safeStart(context, chooser))
                Toast.makeText(context, "Bu dosyayı açabilecek uygulama yok", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Dosya açılamadı: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /** Dosyayı başka bir uygulamayla paylaşır. */
    fun shareFile(context: Context, file: File, mime: String, title: String = "Paylaş") {
        // Same URI path as openFile, but the URI travels in EXTRA_STREAM. The launch result is
        // ignored, so nothing is shown when no app accepts the share.
        try {
            val uri = fileUri(context, file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, title)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            safeStart(context, chooser)
        } catch (e: Exception) {
            Toast.makeText(context, "Paylaşılamadı: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An empty list does nothing. A single file gets a guessed MIME type and goes through
     * shareFile. Two or more files are sent together as one ACTION_SEND_MULTIPLE.
     */
    fun shareFiles(context: Context, files: List<File>, title: String = "Paylaş") {
        if (files.isEmpty()) return
        if (files.size == 1) {
            // Tek dosyada MIME türü uzantıdan çıkarılır, bilinmiyorsa */*
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(files[0].extension.lowercase(Locale.ROOT)) ?: "*/*"
            shareFile(context, files[0], mime, title); return
        }
        try {
            // putParcelableArrayListExtra needs an ArrayList, hence the copy. One file outside the
            // provider paths throws here and cancels the whole share.
            val uris = ArrayList(files.map { fileUri(context, it) })
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                // Files of mixed kinds cannot share one specific type, so a wildcard is sent.
                type = "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, title)
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            safeStart(context, chooser)
        } catch (e: Exception) {
            Toast.makeText(context, "Paylaşılamadı: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /** Düz metni/linki diğer uygulamalarla paylaşır (gerçek Android paylaşım paneli). */
    fun shareText(context: Context, text: String) {
        // The result is ignored, so there is no toast if nothing can receive plain text.
        val chooser = Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }, "Paylaş"
        )
        safeStart(context, chooser)
    }

    /** Sistemin pil optimizasyonu ayarları sayfasını açar. */
    fun openBatteryOptimizationSettings(context: Context) {
        // If the battery optimization list cannot be opened, this falls back to the app's own
        // details page, the same page openAppSettings opens.
        if (!safeStart(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            // Sistem sayfası açılamazsa: uygulama ayrıntı sayfasına düş
            safeStart(context, Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName)
            ))
        }
    }

    // --- Konum paylaşımı ---

    /** Konumu mesaj olarak sunar (her türlü uygulama: WhatsApp, Telegram, SMS…). */
    fun shareLocation(context: Context, lat: Double, lng: Double, accuracy: Float?) {
        // The text comes from locationMessage, so this share and smsLocation send identical
        // content.
        val chooser = Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, locationMessage(lat, lng, accuracy))
            }, "Konumumu paylaş"
        )
        safeStart(context, chooser)
    }

    /** Konumu SMS ile hazır metinle aç (SMS uygulaması). */
    fun smsLocation(context: Context, lat: Double, lng: Double, accuracy: Float?) {
        // "smsto:" with no number opens a compose screen with no recipient. The "sms_body" extra
        // carries the prefilled text.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).apply {
            putExtra("sms_body", locationMessage(lat, lng, accuracy))
        }
        if (!safeStart(context, intent))
            Toast.makeText(context, "SMS uygulaması bulunamadı", Toast.LENGTH_SHORT).show()
    }

    /** Paylaşım metni: zaman + koordinat + Google Maps linki (tıklanınca haritada açılır). */
    fun locationMessage(lat: Double, lng: Double, accuracy: Float?): String {
        // For example, accuracy 12.7f gives " (±12 m)" because toInt truncates. A null accuracy
        // leaves that part out.
        val coord = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        val acc = accuracy?.let { " (±${it.toInt()} m)" } ?: ""
        // The time is when the message is built, not when the location was fixed. It uses a
        // 24-hour format.
        val time = SimpleDateFormat("HH:mm", Locale("tr", "TR")).format(Date())
        // The message has four lines: a header with time and accuracy, the raw coordinates, a
        // Google Maps search link built from the same coordinates, and the app name.
        return "📍 Konumum ($time)$acc\n" +
               coord + "\n" +
               "https://www.google.com/maps/search/?api=1&query=$coord\n" +
               "Doğa Günlüğü"
    }

    fun openAppSettings(context: Context) {
        safeStart(context, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.packageName)
        ))
    }

    fun openLocationSettings(context: Context) {
        // The result is ignored, so a missing settings screen fails silently.
        safeStart(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
