/*
 * Decides the app's locale and applies it. A saved language wins over the system's. Changing it
 * can also save the language and country through SpUtil for the next start.
 */
package com.mivirix.app.lib.utils.language

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/** The language chosen in the app (SpUtil "locale_language"/"locale_country"), else the system's. */
object MultiLanguageUtil {

    fun getAppLocale(context: Context?): Locale {
        val language = SpUtil.getString("locale_language")
        // A missing country becomes "", so "en" alone gives a locale with no region.
        if (!language.isNullOrEmpty()) return Locale(language, SpUtil.getString("locale_country") ?: "")
        // Without a context the JVM default locale is used.
        val config = (context ?: return Locale.getDefault()).resources.configuration
        // From API 24 the first of the configured locales is taken.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0] else @Suppress("DEPRECATION") config.locale
    }

    /** Applies [locale] to the app's resources; [persist] keeps it for the next start. */
    fun changeAppLanguage(context: Context?, locale: Locale, persist: Boolean) {
        // With persist false the change holds only until the process ends.
        if (persist) {
            SpUtil.saveString("locale_language", locale.language)
            SpUtil.saveString("locale_country", locale.country)
        }
        val res = (context ?: return).applicationContext.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)
        // The JVM default is changed too, so locale-dependent formatting follows.
        Locale.setDefault(locale)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
    }
}
