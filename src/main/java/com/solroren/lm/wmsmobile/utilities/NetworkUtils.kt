/*
 * Builds OkHttp request bodies for multipart uploads: plain-text fields and file parts.
 */
package com.solroren.lm.wmsmobile.utilities

import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.File

object NetworkUtils {

    /** A plain-text multipart field. */
    fun requestBodyString(value: String): RequestBody =
        RequestBody.create(MediaType.parse("text/plain"), value)

    fun requestBodyFile(file: File): RequestBody =
        RequestBody.create(MediaType.parse("multipart/form-data"), file)
}
