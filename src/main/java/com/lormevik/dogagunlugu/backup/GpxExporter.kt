/*
 * Writes one route as a GPX track file with a single segment in cache/share and returns the file.
 * Points are read in ascending timestamp order and written in that order, each with its elevation
 * and UTC time.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import com.lormevik.dogagunlugu.DogaGunluguApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Bir rotayı GPX 1.1 dosyası (trk/trkseg/trkpt) olarak paylaşım klasörüne yazar. */
object GpxExporter {

    /** Rota yoksa null. */
    suspend fun exportRoute(context: Context, routeId: Int): File? = withContext(Dispatchers.IO) {
        val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
        // A missing route returns null before any file is written.
        val route = dao.getRoute(routeId) ?: return@withContext null
        val points = dao.getPointsForRoute(routeId)
        // Times are written in UTC with a literal Z suffix. The formatter is created anew on each
        // call.
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val gpx = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<gpx version=\"1.1\" creator=\"Doğa Günlüğü\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            append("  <trk>\n    <name>").append(escape(route.name)).append("</name>\n    <trkseg>\n")
            for (p in points) {
                // Locale.US keeps ASCII digits and a dot as the decimal separator on any device
                // locale. Coordinates get seven decimals and elevation gets one; example: 41.0082
                // is written as 41.0082000.
                append("      <trkpt lat=\"").append(String.format(Locale.US, "%.7f", p.latitude))
                    .append("\" lon=\"").append(String.format(Locale.US, "%.7f", p.longitude)).append("\">")
                    .append("<ele>").append(String.format(Locale.US, "%.1f", p.altitude)).append("</ele>")
                    .append("<time>").append(time.format(Date(p.timestamp))).append("</time></trkpt>\n")
            }
            append("    </trkseg>\n  </trk>\n</gpx>\n")
        }
        val outDir = File(context.cacheDir, "share").apply { mkdirs() }
        // Same filename cleanup as BackupManager.writePackage, with rota as the fallback. A file
        // of the same name is overwritten, and the folder is not cleared.
        val safe = route.name.replace(Regex("[^\\p{L}\\p{N}_ -]+"), "")
            .trim().replace(' ', '_').ifEmpty { "rota" }.take(60)
        File(outDir, "$safe.gpx").apply { writeText(gpx, Charsets.UTF_8) }
    }

    /**
     * & is replaced first so that the &lt; and &gt; added afterwards are not escaped a second
     * time.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
