/*
 * Reports the language code of the context's configured locale and the id of the default time
 * zone.
 */
package com.mivirix.common.utils

import android.content.Context

import com.mivirix.common.init.CommonInitImpl

import java.util.TimeZone

object LanguageUtils {
    /**
     * 获取语言
     */
    fun getLanguage(pContext: Context = CommonInitImpl.context!!): String {
        return pContext.resources.configuration.locale.language
    }

    /**
     * 获取时区
     */
    fun getTimezone(pContext: Context = CommonInitImpl.context!!): String {
        // pContext is not used here, yet evaluating its default still requires
        // CommonInitImpl.context to be non-null.
        return TimeZone.getDefault().id
    }
}
