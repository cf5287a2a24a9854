/*
 * Describes a media file: extension, file_name and url are required, while file_size, FileName,
 * URL and is_gdrive may be null.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import java.io.Serializable

data class MessageMedia(
    val extension:String,
    val file_name:String,
    val url:String,
    val file_size:Double?,
    val FileName:String?,
    val URL:String?,
    val is_gdrive:Int?
):Serializable
