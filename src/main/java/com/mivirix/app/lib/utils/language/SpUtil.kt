/*
 * Stores the app's language settings as strings.
 */
package com.mivirix.app.lib.utils.language

import android.content.Context
import com.mivirix.app.init.AppInit

/** The app's language settings, in SharedPreferences "language". */
object SpUtil {
    /**
     * The preferences are fetched again on every access, so AppInit.context must be set before the
     * first use.
     */
    private val sp get() = AppInit.context.getSharedPreferences("language", Context.MODE_PRIVATE)

    fun saveString(key: String, value: String?) {
        // apply writes asynchronously, with no result.
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = sp.getString(key, null)
}
