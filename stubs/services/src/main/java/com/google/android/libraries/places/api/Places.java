// Stand-in for the Places SDK for Android (com.google.android.libraries.places) written for this app: holds the set-up that the autocomplete widget uses.
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {
    private static Context context;
    private static Locale locale;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        Places.context = context.getApplicationContext();
        Places.locale = locale;
    }

    public static synchronized boolean isInitialized() {
        return context != null;
    }

    /** The locale that search results are asked for in; null before initialize. */
    public static synchronized Locale getLocale() {
        return locale;
    }
}
