package com.solroren.lm.wmsmobile.utilities

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object FilePathUtils {

    /**
     * The file path behind [uri]: the path of a file:// uri, the stored path of a content:// uri
     * when its provider gives one, else a copy in the cache directory. Null when none can be had.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> getDataColumn(context, uri)?.takeIf { File(it).exists() }
                ?: copyToCache(context, uri)
            else -> null
        }
    }

    /** ".pdf" for "report.pdf"; "" when the name has no extension. */
    fun getExtension(fileName: String): String {
        val dot = fileName.lastIndexOf('.')
        return if (dot > fileName.lastIndexOf('/')) fileName.substring(dot) else ""
    }

    @Suppress("DEPRECATION")
    private fun getDataColumn(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && it.moveToFirst()) it.getString(index) else null
        }
    } catch (e: Exception) {
        null
    }

    private fun copyToCache(context: Context, uri: Uri): String? = try {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file_${System.currentTimeMillis()}"
        // only the last segment, so the copy stays inside the cache directory
        val file = File(context.cacheDir, File(name).name)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        file.absolutePath
    } catch (e: Exception) {
        null
    }
}
