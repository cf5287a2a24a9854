/*
 * Shows an alert with the given message and a single OK button that closes it.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R

class Utility {

    fun alert(context: Context, message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
