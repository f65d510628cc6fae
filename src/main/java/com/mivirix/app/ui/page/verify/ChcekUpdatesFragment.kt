/*
 * Shows the app version name on the update screen. In debug builds, the first label of the
 * configured server host is appended.
 */
package com.mivirix.app.ui.page.verify

import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.getResString
import java.net.URI

@LayoutId(R.layout.check_updates_fragment)
class ChcekUpdatesFragment : BaseFragment() {
    @BindView(R.id.version_tv)
    lateinit var versionTv: TextView

    @BindView(R.id.version_tv_tip)
    lateinit var versionTvTip: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(getResString(R.string.my_fragment_updates), null)
        // In this branch Lg.isDebug is false, so the inner condition adds nothing and only the
        // version name is shown. In the else branch it is true, so the suffix is " release"
        // followed by the host label.
        if (!Lg.isDebug) {
            versionTv.text = String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release" else ""
            )
        } else {
            versionTv.text = String.format(
                getResString(R.string.about_fragment_app_version),
                AppUtils.getAppVersionName() + if (Lg.isDebug) " release ${getConfigDomain()}" else ""
            )
        }
    }

    /**
     * The host is cut at its first dot, so "api.example.com" gives "api". A host with no dot makes
     * indexOf return -1, and substring then throws.
     */
    private fun getConfigDomain(): String {
        val address = URI.create(HttpConfig.DOHOME_DOMAIN).host
        val firstSe2 = address.substring(0, address.indexOf("."))
        return firstSe2
    }
}
