/*
 * Loads HttpConfig.getcontactUrl() into a WebView under the contact title. The back key steps back
 * through the page's history before it leaves the screen.
 */
package com.mivirix.app.ui.page.verify

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseFragment

/** "Contact us": the cloud's contact page for the signed-in user, shown in a web view. */
@LayoutId(R.layout.fragment_contact_url3)
class ContactUrlFragment : BaseFragment() {

    @BindView(R.id.contact_web)
    lateinit var uiWeb: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getString(R.string.contact_us_title), null)
        // The loaded page runs JavaScript, which is why the lint warning above is suppressed.
        uiWeb.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks inside this view instead of handing them to an
        // outside browser.
        uiWeb.webViewClient = WebViewClient()
        uiWeb.loadUrl(HttpConfig.getcontactUrl())
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the back press. Only when there is no history left does the base
        // class handle it.
        if (uiWeb.canGoBack()) {
            uiWeb.goBack()
            return true
        }
        return super.onBackPressed()
    }
}
