/*
 * STAND-IN (tests and local runs only; not part of the app). Replaces Android's MediaStore
 * provider (the phone's shared Pictures/Movies/Music/Downloads collections), which Robolectric
 * does not have. An item inserted into a collection gets a row with its columns and a file of its
 * own under the app's cache folder; openOutputStream writes that file; update and delete change
 * the row; query returns the rows of a collection (or one item) with the stored columns and the
 * file size. Register it in a test with
 * `Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)`.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val rows = linkedMapOf<Uri, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun fileOf(item: Uri) = File(File(context!!.cacheDir, "mediastore").apply { mkdirs() }, "${ContentUris.parseId(item)}")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, nextId++)
        rows[item] = ContentValues(values ?: ContentValues())
        fileOf(item).createNewFile()
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (uri !in rows) return null
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[uri] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (rows.remove(uri) == null) return 0
        fileOf(uri).delete()
        return 1
    }

    /** Rows under [uri] (a collection or one item): the columns asked for, `_size` from the file. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.SIZE)
        val out = MatrixCursor(cols)
        for ((item, row) in rows) {
            if (!item.toString().startsWith(uri.toString())) continue
            out.addRow(cols.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> ContentUris.parseId(item)
                    MediaStore.MediaColumns.SIZE -> fileOf(item).length()
                    else -> row.get(c)
                }
            })
        }
        return out
    }

    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
}
