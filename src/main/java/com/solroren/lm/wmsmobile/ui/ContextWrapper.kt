/*
 * Gives a context a fixed locale. It copies the context's configuration, sets the locale with the
 * call the API level supports (a LocaleList from N on), and wraps the configuration context built
 * from that copy. The class adds no behaviour of its own.
 */
package com.solroren.lm.wmsmobile.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        /** A context whose resources use [locale]; the process default locale is left as it is. */
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            // Copying leaves the caller's configuration untouched.
            val configuration = Configuration(context.resources.configuration)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(LocaleList(locale))
            } else {
                configuration.setLocale(locale)
            }
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
