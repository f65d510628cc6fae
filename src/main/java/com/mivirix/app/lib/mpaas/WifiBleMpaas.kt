/*
 * Bridges an H5 device panel to a device that can be reached over either BLE or Wi-Fi. Each panel
 * request checks isBleMode when it arrives. In BLE mode it goes to an action class or to the
 * lazily built bleMpaas channel. Otherwise sendToWifi sends the panel's msg to the device's LAN
 * TCP address and to its server TCP address under one serial number. Answers from the LAN and
 * server listeners registered in onCreate reach the panel through replyToTiny. In Wi-Fi mode,
 * microphone requests drive MicrophoneManage directly, and isSendApplet is the shared switch that
 * resume, stop and those requests set.
 */
package com.mivirix.app.lib.mpaas

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.audio.MicrophoneManage
import com.mivirix.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.ui.page.device.wifi.WifiUpdateFragment
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.lan.tcp.SnManage
import com.mivirix.net.lan.tcp.message.TcpMessageBuilder
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView
import kotlin.jvm.internal.Ref

/**
 * Panel of a device reached over Wi-Fi and BLE: while only BLE reaches it, the panel's requests go
 * through [bleMpaas]; else to the device on the LAN and through the cloud relay, whose answers come
 * back to the panel.
 */
open class WifiBleMpaas(device: WifiBleDevice) : Mpaas(device) {

    /**
     * This is mutable and nullable. While it is null, isBleMode reads false, sendToWifi sends
     * nothing and onUpdateFirmWare does nothing.
     */
    var currentDevice: WifiBleDevice? = device

    /** The same device as a BLE panel, for BLE mode. */
    val bleMpaas: BleMpaas by lazy { BleMpaas(device) }

    /** Whether microphone levels still go to the panel. */
    var isSendApplet = true

    /**
     * The channel is created on first access, and the inner class reads currentDevice and bleMpaas
     * from this panel at call time.
     */
    override val channelImpl: MpaasChannel by lazy { MpaasChannelImpl() }

    /**
     * This is evaluated on every request, so a device that changes mode between two calls is
     * routed by the mode it has at that moment.
     */
    private val isBleMode get() = currentDevice?.currentMode == DeviceNetType.BLE

    open inner class MpaasChannelImpl : MpaasChannelBaseImpl() {

        /** when microphone data last went to the device (300 ms apart) */
        var time = System.currentTimeMillis()

        /**
         * The send is skipped when there is no LAN address or the port is zero or negative. The
         * message carries sn, the same serial that the server copy uses.
         */
        fun sendDataToWifi(data: String, ip: String?, port: Int, sn: String) {
            if (ip.isNullOrEmpty() || port <= 0) return
            NetApi.wifiTcpSender.sendMessage(TcpMessageBuilder.WifiMessageBuilder(data).tcpAddress(ip).tcpPort(port).build(sn))
        }

        /**
         * Unlike sendDataToWifi, only a missing address stops the send; the port is passed on
         * unchecked.
         */
        fun sendDataToNet(data: String, ip: String?, port: Int, sn: String) {
            if (ip.isNullOrEmpty()) return
            NetApi.netTcpSender.sendMessage(TcpMessageBuilder.NetMessageBuilder(data).tcpAddress(ip).tcpPort(port).build(sn))
        }

        /** Sends [cmd] with the panel's msg over the LAN and through the relay. */
        private fun sendToWifi(cmd: Int, event: H5Event) {
            val device = currentDevice ?: return
            // A request without a msg object is sent as the empty JSON object {}.
            val msg = event.param.getJSONObject("msg")?.toJSONString() ?: "{}"
            // One serial number is created per request and shared by the LAN copy and the server
            // copy.
            val sn = SnManage.createSn()
            // The two sends are independent: each is skipped on its own when its address is
            // missing, so a device with no LAN IP still gets the server copy.
            sendDataToWifi(device.getWifiCmdOrder(cmd, msg, sn), device.localhostTcpIpAddress, device.localhostTcpPort, sn)
            sendDataToNet(device.getToServerPublish(cmd, msg, sn), device.serverTcpIpAddress, device.serverITcpPort, sn)
        }

        /** A device answer ({cmd, msg}) goes to the panel. */
        private fun replyToTiny(json: JSONObject?) {
            // A null answer (for example server text that failed to parse) or one without a cmd is
            // dropped.
            val cmd = json?.getInteger("cmd") ?: return
            // If the device builds no panel parameters for this cmd, nothing reaches the panel.
            device.getToTinyParams(cmd, json.getJSONObject("msg")?.toJSONString() ?: "{}")?.let { sendMessageToTiny(it) }
        }

        override fun onCreate() {
            super.onCreate()
            // BLE answers reach the panel through the BLE panel's listeners; it also binds the microphone service.
            bleMpaas.channelImpl.onCreate()
            // Both listeners are tied to this channel's lifecycle and are registered only when the
            // device has an id; without one, no LAN or server answer reaches the panel.
            device.deviceId?.let { id ->
                NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, id) { json, _ -> replyToTiny(json) }
                // Server messages arrive as a map whose message entry is JSON text; text that
                // cannot be parsed becomes null and is dropped by replyToTiny.
                NetApi.addServerSendMessageToClientListener(lifecycle, id) { map, _ ->
                    map["message"]?.let { replyToTiny(try { JSON.parseObject(it) } catch (e: Exception) { null }) }
                }
            }
        }

        override fun onDestory() {
            super.onDestory()
            // onCreate created the BLE channel whatever the mode, so it is always torn down here
            // as well.
            bleMpaas.channelImpl.onDestory()
        }

        override fun onResume() {
            super.onResume()
            // The panel is visible again, so microphone levels flow to it again until onStop
            // clears the flag.
            isSendApplet = true
        }

        override fun onStop() {
            super.onStop()
            isSendApplet = false
        }

        override fun onGetDeviceState(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // In Wi-Fi mode the state request goes out as cmd 2 and onSendCmdToDevice's as cmd 3.
            // The device's answer arrives later through the listeners, not through context.
            if (isBleMode) GetDeviceStateAction(this@WifiBleMpaas, event, context, result).invoke() else sendToWifi(2, event)
        }

        override fun onSendCmdToDevice(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) SendCmdToDeviceAction(this@WifiBleMpaas, event, context, result).invoke() else sendToWifi(3, event)
        }

        override fun onGetVersionAndSignal(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) bleMpaas.channelImpl.onGetVersionAndSignal(event, context, result)
            else super.onGetVersionAndSignal(event, context, result)
        }

        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // The early return keeps BLE mode from also starting local recording below.
            if (isBleMode) return CollectDecibelsAction(this@WifiBleMpaas, event, context, result).invoke()
            // The flag is set before recording starts, so levels reach the panel even after an
            // earlier stop cleared it.
            isSendApplet = true
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice(CollectDecibelsLevelHandler(this, this@WifiBleMpaas))
        }

        override fun onStartCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) return StartCollectionMicrophoneAction(this@WifiBleMpaas, event, context, result).invoke()
            isSendApplet = true
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener(MicrophoneSampleHandler(this, this@WifiBleMpaas))
        }

        override fun onStopCollectionMicrophone(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) return StopCollectionMicrophoneAction(this@WifiBleMpaas, event, context, result).invoke()
            // In Wi-Fi mode nothing goes to the device: recording stops locally, and only the
            // panel is told, with a data entry keyed by BleMpaas.CMD_SEND_MUSIC_DATA set to 1.
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()
            sendMessageToTiny(JSONObject().fluentPut("msg", JSONObject().fluentPut("data",
                JSONObject().fluentPut(BleMpaas.CMD_SEND_MUSIC_DATA, 1))))
        }

        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) return SincronizarAlFrenteAction(this@WifiBleMpaas, event, context, result).invoke()
            isSendApplet = true
            // The list has 31 zeros and is wrapped in a Ref.ObjectRef, so the handler can swap in
            // a new list as well as edit this one across callbacks.
            val list = Ref.ObjectRef<MutableList<Int>>().apply { element = MutableList(31) { 0 } }
            MicrophoneManage.listenerDecibels(SincronizarAlFrenteLevelHandler(this@WifiBleMpaas, list, this))
        }

        override fun onSwitchTheme(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) SwitchThemeAction(this@WifiBleMpaas, event, context, result).invoke()
            else super.onSwitchTheme(event, context, result)
        }

        override fun onTouchFeedback(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) TouchFeedbackAction(this@WifiBleMpaas, event, context, result).invoke()
            else super.onTouchFeedback(event, context, result)
        }

        override fun onGroupControlTimingQuery(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) GroupControlTimingQueryAction(this@WifiBleMpaas, event, context, result).invoke()
            else super.onGroupControlTimingQuery(event, context, result)
        }

        override fun onGroupControlRegularUpdate(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            if (isBleMode) GroupControlRegularUpdateAction(this@WifiBleMpaas, event, context, result).invoke()
            else super.onGroupControlRegularUpdate(event, context, result)
        }

        /** Over BLE the BLE update page; over Wi-Fi the Wi-Fi one. */
        override fun onUpdateFirmWare(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            // In BLE mode the BLE channel decides which update page opens.
            if (isBleMode) return bleMpaas.channelImpl.onUpdateFirmWare(event, context, result)
            // The Wi-Fi update page opens before this panel closes; with no current device,
            // neither happens.
            currentDevice?.let {
                SkipUtils.skip(WifiUpdateFragment(it))
                close()
            }
        }

        /**
         * The title bar's edit action runs ClickEditListenerWifiBleAction on this panel.
         */
        override fun getCustomTitleNav(): BaseAbsTitleView =
            DeviceMpaasTitleView(AppInit.context, device, ClickEditListenerWifiBleAction(this@WifiBleMpaas), false, "bianjianniu")
    }
}
