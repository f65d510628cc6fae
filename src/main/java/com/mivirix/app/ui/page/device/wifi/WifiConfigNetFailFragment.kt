/*
 * An older variant of the WIFI setup failure screen, marked deprecated. Once loaded, it clears the
 * header text and calls setSelectStatus(true, true) on both bound buttons. Retry and reset then
 * run the same steps: they close the current activity and reopen the add-device guide for
 * WIFI_BLE. The question action opens the help URL.
 */
package com.mivirix.app.ui.page.device.wifi

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.net.device.abs.DeviceNetType

/**
 *WIFI设备配网失败Fragment
 */
@LayoutId(R.layout.fragment_wifi_config_net_fail)
@Deprecated("")
class WifiConfigNetFailFragment : BaseFragment() {

    /**
     * The button is bound from the layout. It must be bound before onLazyLoad calls
     * setSelectStatus on it, or the lateinit access throws.
     */
    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: RadiusButton

    @BindView(R.id.config_net_fail_reset)
    lateinit var uiReset: RadiusButton

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        uiRetry.setSelectStatus(true, true)
        uiReset.setSelectStatus(true, true)
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.config_net_fail_reset)
    fun onClickReset() {
        // This is the same sequence as onClickRetry, so both buttons lead back to the guide.
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.config_net_fail_question)
    fun onClickQuestion() {
        skipToWebView(HttpConfig.helpUrl)
    }
}
