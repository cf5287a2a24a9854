package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

object ImageUtils {

    /** Stores [bitmap] as a JPEG in the device's pictures and returns its new content uri; null when it can't be stored. */
    @Suppress("DEPRECATION")
    fun getImageUri(context: Context, bitmap: Bitmap): Uri? {
        val path = MediaStore.Images.Media.insertImage(
            context.contentResolver, bitmap, "IMG_" + System.currentTimeMillis(), null
        ) ?: return null
        return Uri.parse(path)
    }

    fun getRealPathFromUri(context: Context, uri: Uri): String? = FilePathUtils.getPath(context, uri)
}
