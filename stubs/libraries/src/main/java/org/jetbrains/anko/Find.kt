// Stand-in for Anko's find written for this app: findViewById that fails loudly when the id is not in the view.
package org.jetbrains.anko

import android.view.View
import androidx.annotation.IdRes

inline fun <reified T : View> View.find(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id under $this")
