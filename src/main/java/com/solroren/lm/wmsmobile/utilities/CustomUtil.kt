/*
 * Checks connectivity through AppInfo.isOnline, shows a short toast when there is none, and holds
 * the approval status code.
 */
package com.solroren.lm.wmsmobile.utilities

import android.app.Activity
import android.widget.Toast

object CustomUtil {

    /** The approval status sent to changestatus (0 is rejected). */
    const val APPROVED = 3

    fun checkInternetConnection(activity: Activity): Boolean = AppInfo.isOnline(activity)

    fun noInternet(activity: Activity) {
        Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show()
    }
}
