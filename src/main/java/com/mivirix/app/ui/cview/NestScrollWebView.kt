package com.mivirix.app.ui.cview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports whether its page is scrolled to the top, so that an enclosing pull-to-refresh
 * is enabled only there (true) and leaves scrolling to the page elsewhere (false).
 */
class NestScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private var refreshStateListener: ((Boolean) -> Unit)? = null
    private var lastState: Boolean? = null

    fun setRefreshStateListener(listener: (Boolean) -> Unit) {
        refreshStateListener = listener
        lastState = null
        report(scrollY)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        report(t)
    }

    private fun report(top: Int) {
        val state = top <= 0
        if (state != lastState) {
            lastState = state
            refreshStateListener?.invoke(state)
        }
    }
}
