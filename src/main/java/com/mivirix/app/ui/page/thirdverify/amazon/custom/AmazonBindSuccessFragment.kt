/*
 * Shows the Alexa linking result on the shared account-linking page, with the main button hidden
 * and a help link to HttpConfig.getAmazonAiUrl().
 */
package com.mivirix.app.ui.page.thirdverify.amazon.custom

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.thirdverify.showThirdLinkPage

/** The account is linked to Alexa. */
@LayoutId(R.layout.fragment_third_link)
class AmazonBindSuccessFragment : BaseFragment() {
    override fun onLazyLoad() {
        super.onLazyLoad()
        // A null button hides the main button. helpUrl is passed by name so onButton keeps its
        // empty default.
        showThirdLinkPage(R.string.third_link_alexa_title, R.mipmap.app_third_alexa, R.string.third_link_linked, null, helpUrl = HttpConfig.getAmazonAiUrl())
    }
}
