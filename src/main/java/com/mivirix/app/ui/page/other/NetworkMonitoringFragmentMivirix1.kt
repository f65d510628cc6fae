/*
 * Shows the first network monitoring page: lazy loading sets the header title from the network
 * string and runs initUI. The start button, bound through PreventQuickOnClick, opens
 * NetworkMonitoringFragmentMivirix2.
 */
package com.mivirix.app.ui.page.other

import android.widget.TextView

import app.oupespower.app.R
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.common.utils.Lg

@LayoutId(R.layout.fragment_network_monitoring_mivirix1)
class NetworkMonitoringFragmentMivirix1 : BaseFragment() {

    @BindView(R.id.head_title)
    lateinit var uiTitle: TextView

    @BindView(R.id.app_start_btn)
    lateinit var uiRadiusButton: RadiusButton

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(
            getString(R.string.my_fragment_network), null
        )

        initUI()

    }

    fun initUI() {
    }

    @PreventQuickOnClick(R.id.app_start_btn)
    fun onClickBtn() {
        Lg.d("")
        // Each tap builds a new instance of the next page and hands it to skipToFragment, so no
        // state carries over from this page.
        skipToFragment(NetworkMonitoringFragmentMivirix2())
    }
}
