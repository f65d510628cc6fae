/*
 * Puts plain text on the system clipboard under the label "text". A null text is copied as an
 * empty string.
 */
package com.mivirix.common.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.mivirix.common.init.CommonInitImpl

/**
 * <p>剪贴板</p>
 */
object ClipboardUtils {
    fun copyText(text: CharSequence?) {
        val manager = CommonInitImpl.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }
}
