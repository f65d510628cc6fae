package com.mivirix.app.ui.page.thirdverify.amazon.custom

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.thirdverify.showThirdLinkPage

/**
 * Not yet linked to Alexa. The button opens the skill's consent page in the Alexa app when it is
 * installed, otherwise Login with Amazon in the in-app browser, whose redirect back with a code
 * opens AmazonAuthFragment.
 */
@LayoutId(R.layout.fragment_third_link)
class AmazonLoginFragment : BaseFragment() {
    override fun onLazyLoad() {
        super.onLazyLoad()
        showThirdLinkPage(R.string.third_link_alexa_title, R.mipmap.app_third_alexa, R.string.third_link_alexa_desc, R.string.third_link_link, {
            val alexa = context?.packageManager?.getLaunchIntentForPackage(ALEXA_PACKAGE)
            if (alexa != null) startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(HttpConfig.getAmazonDeepLink())).setPackage(ALEXA_PACKAGE))
            else skipToWebView(HttpConfig.amazonDeepLink2, getString(R.string.third_link_alexa_title))
        }, HttpConfig.getAmazonAiUrl())
    }

    companion object {
        const val ALEXA_PACKAGE = "com.amazon.dee.app"
    }
}
