// Stand-in for AgentWeb (com.just.agentweb): puts a WebView (given or new) with a thin progress bar into
// the parent, shows the error layout over a page that fails to load, keeps the WebView on http(s) pages
// and passes the host's lifecycle to it.
package com.just.agentweb

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

class DefaultWebClient {
    enum class OpenOtherPageWays { DISALLOW }
}

class AgentWeb private constructor(webView: WebView, bar: ProgressBar) {
    enum class SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    class WebCreator(val webView: WebView)

    class IndicatorController(private val bar: ProgressBar) {
        fun setProgress(progress: Int) {
            bar.progress = progress
            bar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
        }

        fun showIndicator() { bar.visibility = View.VISIBLE }
    }

    class UrlLoader(private val webView: WebView) {
        fun loadUrl(url: String?) { if (url != null) webView.loadUrl(url) }
    }

    class WebLifeCycle(private val webView: WebView) {
        /**
         * Unlike AgentWeb, whose lifecycle also pauses and resumes the WebView's JavaScript
         * timers, these only call the WebView's own onResume and onPause.
         */
        fun onResume() = webView.onResume()
        fun onPause() = webView.onPause()
        fun onDestroy() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    val webCreator = WebCreator(webView)
    val indicatorController = IndicatorController(bar)
    val urlLoader = UrlLoader(webView)
    val webLifeCycle = WebLifeCycle(webView)

    class Builder internal constructor(private val fragment: Fragment) {
        private var parent: ViewGroup? = null
        private var index = -1
        private var params: ViewGroup.LayoutParams? = null
        private var color = 0
        private var heightDp = 2
        private var webView: WebView? = null
        private var errorLayout = 0
        private var built: AgentWeb? = null

        fun setAgentWebParent(parent: ViewGroup?, index: Int, params: ViewGroup.LayoutParams) = apply {
            this.parent = parent; this.index = index; this.params = params
        }

        fun useDefaultIndicator(color: Int, heightDp: Int) = apply { this.color = color; this.heightDp = heightDp }
        fun setWebView(webView: WebView) = apply { this.webView = webView }
        @Suppress("UNUSED_PARAMETER") fun setSecurityType(type: SecurityType) = this
        // clickId is ignored. In AgentWeb, tapping that view reloads the page; here the error
        // layout has no reload action and is removed only when the next page starts loading.
        @Suppress("UNUSED_PARAMETER") fun setMainFrameErrorView(layoutRes: Int, clickId: Int) = apply { errorLayout = layoutRes }
        @Suppress("UNUSED_PARAMETER") fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this
        fun interceptUnkownUrl() = this
        fun createAgentWeb() = this
        fun ready() = this

        fun go(url: String?): AgentWeb = get().also { it.urlLoader.loadUrl(url) }

        fun get(): AgentWeb = built ?: build().also { built = it }

        private fun build(): AgentWeb {
            val ctx = fragment.requireContext()
            val web = webView ?: WebView(ctx)
            val box = FrameLayout(ctx)
            box.addView(web, FrameLayout.LayoutParams(-1, -1))
            val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                if (color != 0) progressTintList = ColorStateList.valueOf(color)
            }
            box.addView(bar, FrameLayout.LayoutParams(-1, (heightDp * ctx.resources.displayMetrics.density).toInt()))
            parent?.addView(box, index, params ?: ViewGroup.LayoutParams(-1, -1))
            val agent = AgentWeb(web, bar)
            var errorView: View? = null
            web.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) = agent.indicatorController.setProgress(newProgress)
            }
            web.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    request.url.scheme != "http" && request.url.scheme != "https"

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    errorView?.let { box.removeView(it) }
                    errorView = null
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame || errorLayout == 0 || errorView != null) return
                    errorView = LayoutInflater.from(ctx).inflate(errorLayout, box, false).also { box.addView(it) }
                }
            }
            return agent
        }
    }

    companion object {
        @JvmStatic
        fun with(fragment: Fragment) = Builder(fragment)
    }
}
