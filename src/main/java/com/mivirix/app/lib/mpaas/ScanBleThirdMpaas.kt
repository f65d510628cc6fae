/*
 * Opens a fixed scanning mini-program on a synthetic BLE third-party device, optionally passing a
 * scanned code as the qrcode parameter. Its channel keeps at most one BLE callback registration.
 * Each connect event unregisters the MAC registered before and registers the new one. Destroying
 * the channel unregisters the last one.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.cnav.ScanMpaasTitleView
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

class ScanBleThirdMpaas : BleThirdMpaas(
    BleThirdDevice().apply {
        deviceId = "scan_00000000000000000"
        mpassUrl = "2021122217350063"
    }
) {

    // Last MAC given to NetApi.addBleCallbackListener, shared by the connect and destroy handlers.
    private var beforeMac: String? = null

    override val channelImpl: MpaasChannel by lazy { ScanChannel() }

    fun openScan(qrcode:String? = null){
        if(qrcode == null){
            open()
        }else{
            open(mutableMapOf("qrcode" to qrcode))
        }
    }

    protected inner class ScanChannel : BleThirdMpaas.BleThirdMpaasChannel(){

        override fun onBleConnect(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            super.onBleConnect(event, context, result)
            // The old listener is removed even when the event carries no data, in which case
            // beforeMac keeps its value and is removed again on destroy.
            beforeMac?.let {
                NetApi.rmBleCallbackListener(it)
            }
            val data = event.param.getJSONObject("data")
            data?.let {
                val mac = it.getString("mac")
                NetApi.addBleCallbackListener(mac, this)
                beforeMac = mac
            }
        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            // Scan title bar whose callback does nothing.
            return ScanMpaasTitleView(AppInit.context){
            }
        }

        override fun onDestory() {
            super.onDestory()
            beforeMac?.let {
                NetApi.rmBleCallbackListener(it)
            }
        }
    }
}
