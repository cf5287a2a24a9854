package com.solroren.lm.wmsmobile.utilities

import android.util.Log

object StringUtils {

}

/** Writes the string to the debug log: `"message".debugLog`. */
val String.debugLog: Unit
    get() {
        Log.d("WMS", this)
    }
