package com.solroren.lm.wmsmobile.utilities

object WordUtils {

    /** Upper-cases the first letter of each whitespace-separated word, e.g. "john doe" -> "John Doe"; the rest is kept. */
    fun capitalize(str: String): String {
        val chars = str.toCharArray()
        var wordStart = true
        for (i in chars.indices) {
            if (chars[i].isWhitespace()) {
                wordStart = true
            } else if (wordStart) {
                chars[i] = chars[i].titlecaseChar()
                wordStart = false
            }
        }
        return String(chars)
    }
}
