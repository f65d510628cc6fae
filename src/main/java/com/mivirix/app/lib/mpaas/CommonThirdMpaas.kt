/*
 * Opens an arbitrary mini-program URL backed by a synthetic G24Device. The device's name is the
 * given title and its id is fixed. The lazily built channel ignores firmware-update events and
 * supplies a title bar showing that same title.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.cnav.CommonMpaasTitleView
import com.mivirix.net.device.impl.G24Device
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

class CommonThirdMpaas(mpaasUrl: String, private val title: String) : Mpaas(
    G24Device().apply {
        deviceName = title
        deviceId = "common_00000000000000000"
        mpassUrl = mpaasUrl
    }
) {
    // The channel is built on first access, after construction, so the inner class can read title.
    override val channelImpl: MpaasChannel by lazy { CommonChannel() }

    protected inner class CommonChannel : Mpaas.MpaasChannelBaseImpl() {

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) { }

        override fun getCustomTitleNav(): BaseAbsTitleView =
            CommonMpaasTitleView(AppInit.context, title)
    }
}
