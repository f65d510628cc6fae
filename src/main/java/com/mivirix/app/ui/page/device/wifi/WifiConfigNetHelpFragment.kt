/*
 * Helps the user during WIFI device setup. It shows a titled header and, on resume, can switch the
 * screen into a reconnect state. The WifiInfo passed in survives recreation because it is written
 * as JSON into the saved state and parsed back in onLazyLoad. The confirm button either moves on
 * to WifiConfigNetFragment with that WifiInfo or calls skipToSetting, depending on whether the
 * reconnect view is visible.
 */
package com.mivirix.app.ui.page.device.wifi

import android.os.Bundle
import android.view.View
import android.view.View.VISIBLE
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToSetting
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.WifiInfo
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.common.utils.WifiUtils
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

/**
 *WIFI设备配网帮助Fragment
 */
@LayoutId(R.layout.fragment_wifi_config_net_help)
class WifiConfigNetHelpFragment : BaseFragment {
    @BindView(R.id.wifi_help_wifi_name)
    lateinit var uiWifiName: TextView

    @BindView(R.id.wifi_help_confirm)
    lateinit var uiWifiConfirm: TextView

    @BindView(R.id.wifi_reconnect)
    lateinit var uiWifiReconnect: TextView

    /**
     * The one-argument constructor sets this, or it is restored from saved state. It must be set
     * before onSaveInstanceState or onClickConfirm reads it.
     */
    private lateinit var wifiInfo: WifiInfo

    constructor(wifiInfo: WifiInfo) : super() {
        this.wifiInfo = wifiInfo
    }

    /**
     * The no-argument constructor leaves wifiInfo unset, so only the restore step in onLazyLoad
     * fills it.
     */
    constructor()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("wifiInfo", wifiInfo.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // wifiInfo is replaced only when the base class returns a saved bundle. The value is the
        // JSON that onSaveInstanceState wrote under the same "wifiInfo" key.
        getInstanceState()?.let {
            wifiInfo =
                JSONObject.parseObject(it.getString("wifiInfo")).toJavaObject(WifiInfo::class.java)
        }

        setHeadCommonTvHeadEvent(getString(R.string.wifi_help_fragment_title), null)


    }

    override fun onResume() {
        // The flag is read before super.onResume() runs, so the check uses its value from before
        // the base class handles this resume.
        val isFirstLoaded = mIsFirstLoaded
        super.onResume()
        // When the flag is set, the reconnect view is shown and the confirm text becomes the next
        // label.
        if (isFirstLoaded) {
            uiWifiReconnect.visibility = VISIBLE
            uiWifiConfirm.text = getResString(R.string.wifi_help_fragment_next)
        }

    }

    private fun updateWifiName() {
        WifiUtils.getSsid()?.let {
            if (it.contains("CozyLife_")) {
                uiWifiName.visibility = VISIBLE
                uiWifiName.text = getString(R.string.wifi_help_fragment_text5) + it
                uiWifiConfirm.text = getString(R.string.wifi_help_fragment_connect)

            } else {
                uiWifiName.visibility = View.INVISIBLE
                uiWifiConfirm.text = getString(R.string.wifi_help_fragment_next)
            }

        }
    }

    @OnClick(R.id.wifi_help_confirm)
    fun onClickConfirm() {
        // The reconnect view's visibility, which only onResume sets here, picks the step: if it is
        // visible, setup continues with the same WifiInfo; otherwise settings open.
        if (uiWifiReconnect.visibility == VISIBLE) {
            skipToFragment(WifiConfigNetFragment(wifiInfo))
        } else {
            skipToSetting()
        }

    }

    @PreventQuickOnClick(R.id.wifi_reconnect)
    fun onClickWifiReconnect() {
        skipToSetting()
    }
}
