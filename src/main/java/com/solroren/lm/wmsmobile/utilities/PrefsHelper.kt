/*
 * Keeps the login session and user profile in the private SharedPreferences file named by
 * PREFS_LOGIN. Each property reads or writes one key directly with no cache in memory, so a value
 * set through one instance is seen by every other. Setters use apply, which updates memory at once
 * and writes to disk in the background.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.content.SharedPreferences

class PrefsHelper(val context: Context) {

    companion object {
        /**
         * Mutable, so reassigning it points every later prefs() call at a different file.
         */
        var PREFS_LOGIN = "login"
        var PREFS_LOGGED = "logged"
    }

    /**
     * Removes every key in the file, so logged reads false again and the string properties read
     * "".
     */
    fun clear() {
        prefs().edit().clear().apply()
    }

    fun prefs(): SharedPreferences =  context.getSharedPreferences(PREFS_LOGIN, 0)

    var logged: Boolean
        get() = prefs().getBoolean(PREFS_LOGGED, false)
        set(value) = prefs().edit().putBoolean(PREFS_LOGGED, value).apply()

    /**
     * Setting null removes the key, after which the getter returns "" again.
     */
    var accountId: String?
        get() = prefs().getString("account_id", "")
        set(value) = prefs().edit().putString("account_id", value).apply()

    var token: String?
        get() = prefs().getString("token", "")
        set(value) = prefs().edit().putString("token", value).apply()

    var cusId: String?
        get() = prefs().getString("cusId", "")
        set(value) = prefs().edit().putString("cusId", value).apply()

    var name: String?
        get() = prefs().getString("name", "")
        set(value) = prefs().edit().putString("name", value).apply()

    var userType: String?
        get() = prefs().getString("user_type", "")
        set(value) = prefs().edit().putString("user_type", value).apply()

    var authorization: String?
        get() = prefs().getString("authorization", "")
        set(value) = prefs().edit().putString("authorization", value).apply()

    var username: String?
        get() = prefs().getString("user_name", "")
        set(value) = prefs().edit().putString("user_name", value).apply()

    // never kept on the device (the session runs on the token); setting it drops any stored copy
    var password: String?
        get() = prefs().getString("password", "")
        set(value) = prefs().edit().remove("password").apply()

    var email: String?
        get() = prefs().getString("email", "")
        set(value) = prefs().edit().putString("email", value).apply()

    /**
     * A missing int key reads as 0.
     */
    var isApprover: Int
        get() = prefs().getInt("isApprover", 0)
        set(value) = prefs().edit().putInt("isApprover", value).apply()

    var firstLoad: Int
        get() = prefs().getInt("isFirstLoad", 0)
        set(value) = prefs().edit().putInt("isFirstLoad", value).apply()

    var firstGenerate: Int
        get() = prefs().getInt("isFirstGenerate", 0)
        set(value) = prefs().edit().putInt("isFirstGenerate", value).apply()
}
