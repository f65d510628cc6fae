/*
 * Hosts a 2.4G device's mini-program and relays its broadcast requests over BLE. When the channel
 * is created and Bluetooth is off, it shows a dialog that either closes the page or turns
 * Bluetooth on. Broadcast events from the page are throttled to one per 500 ms. Each accepted
 * event's cmd, cmd_relay and val fields are packed into a hex frame with a fixed prefix, a
 * generated device id and a rolling sequence number, then sent through NetApi.bleSender.
 */
package com.mivirix.app.lib.mpaas

import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.ui.page.alert.ComfirmDialog
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.impl.G24Device
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.message.BleBoardcastMessage
import com.mivirix.net.utils.KeyUtils
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import okhttp3.internal.toHexString

/**
 *
 * @description 24G设备
*/
class G24Mpaas(
    device: G24Device
) : Mpaas(device) {

    /**
     * Mutable reference that starts as the constructor's device.
     */
    var currentDevice: G24Device = device

    override val channelImpl: MpaasChannel by lazy { G24MpaasChannel() }

    inner class G24MpaasChannel : MpaasChannelBaseImpl() {

        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {}

        override fun onCreate() {
            super.onCreate()
            if (!BleHelper.ble.isBleEnable()) {
                ActivityUtils.getTopActivity()?.let {
                    val sure = it.getString(R.string.add_device_fragment_text15)
                    val cancle = it.getString(R.string.add_device_fragment_text16)
                    // The left button closes the page and the right one asks BleHelper to enable
                    // Bluetooth from the top activity; outside taps cannot dismiss the dialog.
                    ComfirmDialog(it, null, null, sure, cancle, leftClick = {
                        close()
                    }, rightClick = {
                        BleHelper.ble.turnOnBlueTooth(it)
                    }).apply {
                        setOutSideDismiss(false)
                    }.showPopupWindow()
                }
            }

        }

        private var lastSend24GBoardcast = 0L
        override fun on24GBoardcast(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            super.on24GBoardcast(event, context, result)
            // The timestamp is updated only for accepted events, so with one accepted at t=1000 an
            // event at 1300 is dropped and one at 1500 passes.
            if(System.currentTimeMillis() - lastSend24GBoardcast < 500){
                return
            }
            val msg = event.param.getJSONObject("msg")
            lastSend24GBoardcast = System.currentTimeMillis()
            // getIntValue gives 0 when cmd_relay is absent, so the repeat byte then defaults to
            // zero.
            val cmd_relay = msg.getIntValue("cmd_relay")
            val cmd = msg.getInteger("cmd")
            val value = msg.getString("val")

            sendBleBoardcast(cmd = cmd, repeat = cmd_relay, value = value)
        }


        private fun toLit(data: String): String {
            val sp = StringBuilder()
            for (i in data.length - 1 downTo 0 step 2) {
                sp.append("" + data[i - 1] + data[i])
            }
            return sp.toString()
        }

        /**
         * Frame sequence counter kept per channel instance and advanced once per sent frame.
         */
        private var sn: Int = 0
        private fun sendBleBoardcast(cmd: Int, repeat: Int, value: String) {
            val msg = mutableListOf<String>()
            msg.add("1a880799")
            msg.add(KeyUtils.create24GDeviceId())
            // The current counter goes into this frame before it advances; the modulo makes it
            // wrap from 254 back to 0, so values stay within 0..254.
            val sn = Conversion.adjustWidthBaseStr(this.sn.toHexString(), 2, false)
            msg.add(sn)
            this.sn = (this.sn+1) % 255
            val cmd_repeat =
                Conversion.adjustWidthBaseStr(repeat.toHexString(), 2, false)
            msg.add(cmd_repeat)
            val cmdstr = Conversion.adjustWidthBaseStr(cmd.toHexString(), 2, false)
            msg.add(cmdstr)
            // val is appended unchanged, so it must already be hex text for the joined string to
            // convert to bytes.
            msg.add(value)

            val msgStr = Conversion.hexStringToBytes(msg.joinToString(""))
            // When bleSender is null the frame is silently not sent, while the counter has already
            // advanced.
            NetApi.bleSender?.sendMessage(
                BleBoardcastMessage(
                    26119,
                    msgStr
                )
            )
        }
    }
}
