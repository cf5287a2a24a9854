// Stand-in for the device's media provider (authority "media"), which Robolectric lacks: images are files, rows kept in memory.
package com.solroren.lm.wmsmobile.attendance

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * What MediaStore.Images.Media.insertImage and the app's path lookups use on a device: insert gives
 * a row and its file under Pictures, the item's streams read and write that file, query gives
 * _data (the file's path), delete removes the row and its file.
 */
class MediaStandIn : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()

    override fun onCreate() = true

    override fun getType(uri: Uri) = "image/jpeg"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0) + 1
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val row = ContentValues(values ?: ContentValues())
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(MediaStore.MediaColumns.DATA, File(dir, "${row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: id}.jpg").path)
        rows[id] = row
        val item = ContentUris.withAppendedId(uri, id)
        // the resolver's streams of the item are its file (Robolectric's resolver serves registered
        // streams; a file descriptor from openFile can't be closed on this JVM)
        val file = File(row.getAsString(MediaStore.MediaColumns.DATA))
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStreamSupplier(item) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(item) { FileInputStream(file) }
        return item
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        // an item's row (a thumbnail or collection query finds none)
        rows[uri.lastPathSegment?.toLongOrNull()]?.let { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        File(row.getAsString(MediaStore.MediaColumns.DATA)).delete()
        return 1
    }
}
