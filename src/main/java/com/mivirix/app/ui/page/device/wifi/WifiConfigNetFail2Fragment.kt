/*
 * Shown when a WIFI device fails to join the network. It sets up the header with a help callback
 * and offers two actions: retry closes the current activity and reopens the add-device guide for
 * WIFI_BLE, and the question action opens the help URL.
 */
package com.mivirix.app.ui.page.device.wifi

import app.oupespower.app.R
import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.common.utils.getResString
import com.mivirix.net.device.abs.DeviceNetType

/**
 *WIFI设备配网失败Fragment
 */
@LayoutId(R.layout.fragment_wifi_config_net_fail2)
class WifiConfigNetFail2Fragment : BaseFragment() {

    override fun onLazyLoad() {
        super.onLazyLoad()

        // The header gets the app_text722 string and a callback that opens the help URL in a web
        // view titled with app_help.
        setHeadCommonTvHeadEvent(null, getResString(R.string.app_text722), {
            skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
        })
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        // The current activity is closed and the add-device guide is opened for WIFI_BLE, so setup
        // starts again.
        activity?.finish()
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.WIFI_BLE))
    }

    @PreventQuickOnClick(R.id.config_net_fail_question)
    fun onClickQuestion() {
        skipToWebView(HttpConfig.helpUrl)
    }
}
