/*
 * Writes a single area into a ".doga" archive in the cache "share" folder and returns that file,
 * or null when no area has the given id.
 */
package com.lormevik.dogagunlugu.backup

import android.content.Context
import com.lormevik.dogagunlugu.DogaGunluguApp
import java.io.File

internal suspend fun exportAreaPackage(context: Context, areaId: Int): File? {
    val dao = (context.applicationContext as DogaGunluguApp).database.mapDao()
    val area = dao.getAllAreasOnce().firstOrNull { it.id == areaId } ?: return null
    val outDir = File(context.cacheDir, "share").apply { mkdirs() }
    // Only plain files are removed, because delete() fails on a non-empty directory.
    outDir.listFiles()?.forEach { it.delete() } // share klasörünü temizle
    // Keeps letters, digits, underscores, spaces and hyphens, then turns spaces into underscores:
    // "Göl Kıyısı #2" becomes "Göl_Kıyısı_2". An empty result falls back to "alan", and the name
    // is capped at 60 characters.
    val safe = area.name.replace(Regex("[^\\p{L}\\p{N}_ -]+"), "")
        .trim().replace(' ', '_').ifEmpty { "alan" }.take(60)
    val file = File(outDir, "$safe.doga")
    file.outputStream().use { out ->
        BackupManager.writeArchive(
            context, out, false,
            area.name, emptyList(), emptyList(), emptyList(),
            {}, listOf(area),
        )
    }
    return file
}
