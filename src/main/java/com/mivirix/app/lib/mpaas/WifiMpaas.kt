/*
 * Bridges the panel of a Wi-Fi-only device to that device. State and set requests send the panel's
 * msg as cmd 2 or 3 through the device's sendBothWays. The listeners registered in onCreate catch
 * answers from the LAN and the server, and replyToTiny turns them into panel messages. The
 * firmware request opens the Wi-Fi update page and closes the panel.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.ui.page.device.wifi.WifiUpdateFragment
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

/** Panel of a Wi-Fi device: requests go to it on the LAN and through the relay; its answers come back to the panel. */
class WifiMpaas(device: SingleWifiDevice) : Mpaas(device) {

    /**
     * Unlike in WifiBleMpaas this is non-null, so every request reaches the device without a null
     * check.
     */
    var currentDevice: SingleWifiDevice = device

    override val channelImpl: MpaasChannel by lazy { MpaasChannelImpl() }

    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {

        /**
         * A request without a msg object is sent as {}.
         */
        private fun send(cmd: Int, event: H5Event) =
            currentDevice.sendBothWays(cmd, event.param.getJSONObject("msg")?.toJSONString() ?: "{}")

        private fun replyToTiny(json: JSONObject?) {
            // An answer without a cmd is dropped, and nothing is sent when the device builds no
            // panel parameters for it.
            val cmd = json?.getInteger("cmd") ?: return
            device.getToTinyParams(cmd, json.getJSONObject("msg")?.toJSONString() ?: "{}")?.let { sendMessageToTiny(it) }
        }

        override fun onCreate() {
            super.onCreate()
            device.deviceId?.let { id ->
                NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, id) { json, _ -> replyToTiny(json) }
                // Server text that fails to parse becomes null and is then dropped by replyToTiny.
                NetApi.addServerSendMessageToClientListener(lifecycle, id) { map, _ ->
                    map["message"]?.let { replyToTiny(try { JSON.parseObject(it) } catch (e: Exception) { null }) }
                }
            }
        }

        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) = send(2, event)

        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) = send(3, event)

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            SkipUtils.skip(WifiUpdateFragment(currentDevice))
            close()
        }

        /**
         * The title bar's button sends a fixed message straight to the panel under getDeviceData;
         * nothing goes to the device.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView = DeviceMpaasTitleView(AppInit.context, device, {
            sendMessageToTiny("{\"type\":\"65\",\"msg\":{\"data\":{\"65\":1}}}", "getDeviceData")
        }, false, "bianjianniu")
    }
}
