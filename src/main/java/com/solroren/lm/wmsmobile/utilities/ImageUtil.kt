/*
 * Holds one base64 attachment string, shared across the whole process.
 */
package com.solroren.lm.wmsmobile.utilities

object ImageUtil {
    var base64Attachment: String? = null
}
