/*
 * Shows the About page: the header gets the localized title, and the version line shows the app
 * version name, with a debug-only suffix. Each row handler passes a fixed social link or an
 * agreement URL from AppParams to skipToWebView. Every view reference and click binding comes from
 * the annotations, so the handlers must keep their ids in step with the layout.
 */
package com.mivirix.app.ui.page.other

import android.widget.TextView

import app.oupespower.app.R
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString

import java.net.URI

@LayoutId(R.layout.about_mivirix_fragment)
class AboutMivirixFragment : BaseFragment() {

    @BindView(R.id.version_tv)
    lateinit var versionTv: TextView

    @BindView(R.id.version_tv_tip)
    lateinit var versionTvTip: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            getResString(R.string.about_fragment_title),
            null)

        // Both branches format the same version string; only the debug branch adds " release" plus
        // the first label of the configured domain, so a release build shows just the version
        // name.
        if (!Lg.isDebug) versionTv.text =
            String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release" else ""
            )
        else versionTv.text =
            String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release ${getConfigDomain()}" else ""
            )
    }

    /**
     * Takes the host of HttpConfig.DOHOME_DOMAIN and keeps the text before its first dot, so a
     * host like "api.example.com" gives "api"; it needs a host that contains a dot.
     */
    private fun getConfigDomain(): String {
        val origin = URI.create(HttpConfig.DOHOME_DOMAIN).host
        return origin.substring(0, origin.indexOf("."))
    }


    @OnClick(R.id.facebook_ll)
    fun onClickFacebook() {
        skipToWebView("www.facebook.com/examplebrand/", null)
    }

    @OnClick(R.id.instagram_ll)
    fun onClickInstagram() {
        skipToWebView("www.instagram.com/examplebrand/", null)
    }

    @OnClick(R.id.youtube_ll)
    fun onClickYoutube() {
        skipToWebView("", null)
    }

    @OnClick(R.id.twitter_ll)
    fun onClickTwitter() {
        skipToWebView("twitter.com/examplebrand", null)
    }

    @OnClick(R.id.pinterest_ll)
    fun onClickPinterest() {
        skipToWebView("www.pinterest.com/examplebrand/", null)
    }

    @OnClick(R.id.terms_of_use_ll)
    fun onClickTermsofUse() {
        // The elvis return means that a missing terms URL makes the tap do nothing, with no web
        // view opened.
        skipToWebView(AppParams.agreement.termUrl ?: return, null)
    }

    @OnClick(R.id.products_terms_of_use_ll)
    fun onClickProductsTermsofUse() {
    }

    @OnClick(R.id.privacy_policy_ll)
    fun onClickPrivacyPolicy() {
        // A null privacy URL ends the handler early in the same way, so no page is opened.
        skipToWebView(AppParams.agreement.privacyUrl ?: return, null)
    }

}
