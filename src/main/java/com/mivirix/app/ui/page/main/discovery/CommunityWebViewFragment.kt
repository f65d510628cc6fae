/*
 * Shows the community web page on the discovery screen. It wraps a NestScrollWebView in AgentWeb
 * and loads a URL built from the configured community address plus version, uid, avatar, nickname,
 * device count and language. Nothing loads until onLazyLoad, which restores the saved url and
 * height, sets up the web view and its clients, and calls updatePage; reloadUrl records url and
 * starts each load. onResume reloads only when the rebuilt URL differs from the recorded one. A
 * global layout listener shrinks the web container while the soft keyboard is up and restores
 * realHeight afterwards, until onDestroyView detaches it.
 */
package com.mivirix.app.ui.page.main.discovery

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.mivirix.app.AppParams
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.NestScrollWebView
import com.mivirix.common.utils.LanguageUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType

@LayoutId(R.layout.fragment_community_webview)
class CommunityWebViewFragment : BaseVmFragment() {

    private var mAgentWeb: AgentWeb? = null
    /**
     * Built at construction from the config as it stands then; reloadUrl overwrites it with each
     * URL it loads, and reloadPage compares rebuilt URLs against it.
     */
    var url = getCommunityUrl(AppParams.config?.communityUrl)


    @BindView(R.id.community_desc)
    private lateinit var communityDesc: TextView
    /**
     * Returned by the back-key handler after the web view steps back in history: true consumes the
     * key, false lets the host handle it as well.
     */
    var isBackInteceptBackEvent: Boolean = true

    /**
     * Last visible window height seen by possiblyResizeChildOfContent, seeded from the fragment
     * view's height in onResume.
     */
    private var beforeHeight = 0
    /**
     * Full container height restored when the keyboard closes, taken from the laid-out fragment
     * view in onLazyLoad or from saved state.
     */
    private var realHeight = 0
    private lateinit var webView: NestScrollWebView
    /**
     * Kept so onDestroyView can detach the same listener from the same view it was added to.
     */
    private var softKeyRoot: View? = null
    private var softKeyListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    companion object {
        /**
         * Loaded after a main-frame error to replace the failed page; onPageStarted skips it so
         * the error text stays visible.
         */
        private const val BLANK_URL = "about:blank"
    }

    /**
     * Saves url and realHeight, which onLazyLoad reads back from instanceState when the fragment
     * is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)


        outState.putString("url", url)
        outState.putInt("realHeight", realHeight)
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onLazyLoad() {
        val sa: Bundle? = instanceState
        if (sa != null) {
            url = sa.getString("url", "")
            realHeight = sa.getInt("realHeight", 0)
        }


        webView = NestScrollWebView(requireContext())

        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(requireView().findViewById<View>(R.id.webview_con) as ViewGroup?, -1, FrameLayout.LayoutParams(-1, -1))
            .useDefaultIndicator(getResColor(R.color.cozylife_theme_blue_548CFF), 2)
            .setWebView(this@CommunityWebViewFragment.webView)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .interceptUnkownUrl()
            .createAgentWeb()
            .get()


        // Only a positive height is taken, so an unmeasured view does not overwrite a value
        // restored from saved state.
        if (view != null && requireView().height > 0) {
            realHeight = requireView().height
        }


        webView.settings.setJavaScriptEnabled(true)

        webView.settings.setUseWideViewPort(true)
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.settings.loadsImagesAutomatically = true
        webView.settings.setNeedInitialFocus(true)
        webView.settings.setUseWideViewPort(true)
        webView.settings.setLoadWithOverviewMode(true)


        webView.settings.setDomStorageEnabled(true)

        webView.settings.setBuiltInZoomControls(false)
        webView.settings.setSupportZoom(true)

        // Local file loads stay allowed, but pages loaded from file URLs may not read other files
        // or other origins.
        webView.settings.setAllowFileAccess(true)
        webView.settings.setAllowFileAccessFromFileURLs(false)
        webView.settings.setAllowUniversalAccessFromFileURLs(false)
        // Progress is forwarded to AgentWeb's indicator, because this chrome client replaces any
        // earlier one on the web view.
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                mAgentWeb?.indicatorController?.setProgress(newProgress)
                Lg.d("webView:onProgressChanged:$newProgress")
            }
        })

        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                Lg.d("webView:onPageCommitVisible:$url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Lg.d("webView:onPageFinished:$url")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Real navigations hide the description text and stamp endVideoListRefresh with
                // the current time; the blank page is skipped so an error message set by
                // onReceivedError stays visible.
                if (url != BLANK_URL) {
                    communityDesc.visibility = View.INVISIBLE
                    Lg.d("webView:onPageStarted:$url")
                    mainVM.endVideoListRefresh.value = System.currentTimeMillis()
                }
                Lg.d("跳转链接:$url")

            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures swap in the blank page and the error text; a failed
                // image or script leaves the page as it is.
                if (request?.isForMainFrame == true) {
                    view?.loadUrl(BLANK_URL)
                    communityDesc.text = getString(R.string.app_text2012)
                    communityDesc.visibility = View.VISIBLE
                }
                super.onReceivedError(view, request, error)
                Lg.d("webView:onReceivedError ${request?.isForMainFrame} ${request?.url}")
            }

        })


        // While there is web history, back steps through it; with no history the handler returns
        // false, so the activity handles back as usual.
        webView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack()
                        return@setOnKeyListener isBackInteceptBackEvent
                    }
                }
            }
            false
        }

        initSoftKeyOption()

        // Refresh state reported by the web view is passed to the shared view model only while
        // discovery page index 1 is selected.
        webView.setRefreshStateListener { state ->
            if (mainVM.discoveryPageIndex.value == 1) {
                mainVM.discoveryRefreshEnable.value = state
            }
        }


        updatePage()
        //刷新页面
        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) {
            updatePage()
            if (it) {
                if (mainVM.discoveryPageIndex.value == 1) {
                    updatePage()
                }
            }
        }

    }

    /**
     * Shows the loading text, then loads from the cached config. When the config has no community
     * address, it fetches the config for the current domain in rxLifeScope and loads from that; it
     * loads nothing if that address is null too.
     */
    private fun updatePage() {
        communityDesc.text = getResString(com.mivirix.tiny.R.string.activity_result_loading)
        var originUrl = AppParams.config?.communityUrl
        val communityUrl = getCommunityUrl(originUrl)
        if (communityUrl == null) {
            rxLifeScope.launch {
                originUrl =
                    repository.getConfigByCurrentDomain().await().communityUrl
                reloadUrl(getCommunityUrl(originUrl))
            }
        } else {
            reloadUrl(communityUrl)
        }
    }

    /**
     * A null link leaves url and the current page untouched; otherwise url is updated before
     * loading, which is the value reloadPage compares against.
     */
    private fun reloadUrl(linkurl: String?) {
        if (linkurl == null) {
            return
        }
        mAgentWeb?.indicatorController?.showIndicator()
        url = linkurl
        mAgentWeb?.urlLoader?.loadUrl(linkurl)
    }

    /**
     * The listener runs on every layout pass of the activity's content root and hands the web
     * container to possiblyResizeChildOfContent; it calls requireView, so it must be removed
     * before the view is destroyed.
     */
    private fun initSoftKeyOption() {
        val activityRoot: View? =
            activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            possiblyResizeChildOfContent(requireView().findViewById(R.id.webview_con))
        }
        softKeyRoot = activityRoot
        softKeyListener = listener
        activityRoot?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    /**
     * Example: with beforeHeight 2000 px and a keyboard cutting the visible frame to 1200 px, the
     * container becomes 1200 px minus 50 dp; when the frame grows again it goes back to
     * realHeight. An unchanged height does nothing, so repeated layout passes cause no further
     * layouts.
     */
    fun possiblyResizeChildOfContent(contextView: View) {
        val r = Rect()
        val rootView: ViewGroup? = activity?.findViewById(android.R.id.content)
        rootView?.getChildAt(0)?.getWindowVisibleDisplayFrame(r)
        val usableHeightNow = r.bottom - r.top
        if (usableHeightNow != beforeHeight) {
            if (usableHeightNow <= beforeHeight) {
                val step = ScreenUtils.dip2px(50f)
                contextView.layoutParams.height = usableHeightNow - step
            } else {
                contextView.layoutParams.height = realHeight
            }
            // Only layoutParams changed, so the parent must be asked to lay out again for the new
            // height to apply.
            contextView.parent.requestLayout()
            beforeHeight = usableHeightNow
        }
    }

    override fun onResume() {
        // The baseline is set first, so the next layout pass measures the visible frame against
        // the fragment view's current height.
        beforeHeight = view?.height ?: 0
        super.onResume()
        mAgentWeb?.webLifeCycle?.onResume()
        reloadPage()
    }

    /**
     * The URL carries device count, nickname and avatar, so adding a device or editing the profile
     * changes it and resuming loads the page again; an unchanged URL or a missing config address
     * leaves the page alone.
     */
    private fun reloadPage() {
        val configUrl: String? = AppParams.config?.communityUrl
        val communityUrl: String = getCommunityUrl(configUrl) ?: return

        if (communityUrl != url) reloadUrl(communityUrl)
    }

    /**
     * AgentWeb's web lifecycle is paused before the fragment's own pause, mirroring onResume,
     * where it resumes after.
     */
    override fun onPause() {
        mAgentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    /**
     * The keyboard listener is detached first because it calls requireView, which throws once the
     * view is gone.
     */
    override fun onDestroyView() {
        softKeyListener?.let { softKeyRoot?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        softKeyListener = null
        softKeyRoot = null
        mAgentWeb?.webLifeCycle?.onDestroy()
        super.onDestroyView()
    }


    /**
     * Returns null only when baseUrl is null. Counted: each non-shared, non-group device on BLE or
     * WIFI_BLE, plus every WIFI device, shared or grouped included; two owned BLE devices and one
     * shared WIFI device give deviceCount=3. Avatar and nickname are percent-encoded; a null
     * version or uid is written as the text null.
     */
    private fun getCommunityUrl(baseUrl: String?): String? {
        if (baseUrl == null) {
            return null
        }
        val lpo = Repository.globalRepository.getLoginInfo()
        var count = 0
        val allDevice: List<Device> = DeviceManage.allDevice
        for (device in allDevice) {
            if (!device.isShareDevice() && device !is WifiGroupDevice && device !is BleGroupDevice) {
                if (device.deviceNetType === DeviceNetType.BLE || device.deviceNetType === DeviceNetType.WIFI_BLE) {
                    count += 1
                }
            }
            if (device.deviceNetType === DeviceNetType.WIFI) {
                count += 1
            }

        }
        return "$baseUrl?version=${AppParams.config?.communityVersion}&lognum=${lpo?.uid}&avatar=${Uri.encode(lpo?.avatar)}&nickname=${Uri.encode(lpo?.nickname)}&deviceCount=${count}&lang=${LanguageUtils.getLanguage()}"
    }

}
