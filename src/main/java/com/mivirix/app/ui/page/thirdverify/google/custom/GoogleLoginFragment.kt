package com.mivirix.app.ui.page.thirdverify.google.custom

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.thirdverify.openThirdLink
import com.mivirix.app.ui.page.thirdverify.showThirdLinkPage

/** Not yet linked to Google Assistant: the button starts linking in the Google Home app. */
@LayoutId(R.layout.fragment_third_link)
class GoogleLoginFragment : BaseFragment() {
    override fun onLazyLoad() {
        super.onLazyLoad()
        showThirdLinkPage(R.string.third_link_google_title, R.mipmap.app_third_google, R.string.third_link_google_desc, R.string.third_link_link,
            { openThirdLink(HttpConfig.getGoogleDeepLink()) }, HttpConfig.getGoogleAiUrl())
    }
}
