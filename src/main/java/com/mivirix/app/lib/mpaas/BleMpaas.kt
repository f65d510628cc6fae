/*
 * Connects one BLE device to the mini-program page opened for it. Page requests arrive through the
 * inner channel, become command packets and are queued on NetApi.bleSender. Device replies come
 * back through cmdResultListener and are forwarded with sendMessageToTiny. The channel also binds
 * a microphone service and turns live decibel or spectrum readings into property commands for the
 * device, or into level history for the page. The isSendApplet flag gates that history: resume and
 * the start calls set it, while stop and the stop-collection call clear it.
 */
package com.mivirix.app.lib.mpaas

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.alipay.mobile.h5container.api.H5EventFilter
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.mpaas.abs.Mpaas
import com.mivirix.app.lib.mpaas.audio.MicrophoneManage
import com.mivirix.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.mivirix.app.lib.service.MicrophoneService
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.ui.page.device.ble.BleUpdateFragment
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.toJson
import com.mivirix.common.utils.obv.NewObserver
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.ble.pojo.BleCmd0Result
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmd8KeepHeartResult
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.view.nav.BaseAbsTitleView

class BleMpaas(device: SingleBleDevice) : Mpaas(device) {

    var currentDevice = device


    var isSendApplet = true


    /**
     * Routes each reply by command id; the branches are tried in order, so an id in both filter
     * sets is handled as a common result. The casts assume the reply for that id has that subtype,
     * and ids matching no branch are dropped.
     */
    private var cmdResultListener:
                (id: Int, result: BleCmdResult, device: Device) -> Unit = {
            id: Int, result: BleCmdResult, device: Device ->
        when{
            BleConstant.CMD_FILTER_COMMON.contains(id)-> onCommonCmdResult(id, result)
            BleConstant.CMD_FILTER_DEVICE_INFO.contains(id)->
            {
                result as BleCmd2Or3Or10Result
                onCmd2Or3Or10Result(id, result)
            }
            id == 0->{
                result as BleCmd0Result
                onCmd0Result(id, result)
            }
            id == 8->
            {
                result as BleCmd8KeepHeartResult
                onCmd8Result(id, result)
            }
        }
    }



    protected fun onCmd2Or3Or10Result(cmd: Int, result: BleCmd2Or3Or10Result) {
        // Serializes the reply's msg and lets the device build the page payload; nothing is sent
        // when it returns null.
        val toTinyParams = currentDevice?.getToTinyParams(cmd, result.msg.toJson())
        if (toTinyParams != null) {
            sendMessageToTiny(toTinyParams)
        }
    }

    /**
     * Answers the cmd0 query sent by onGetVersionAndSignal. The RSSI is read asynchronously, so
     * the reply is built and sent inside the callback as {"data": {signal, mpVersion,
     * firmwareVersion}} with tag "getDeviceData". mpVersion is included only when the device has
     * an mpassUrl.
     */
    protected fun onCmd0Result(cmd: Int, result: BleCmd0Result) {

        Lg.d("收到的cmd0:" + result.toJson())

        currentDevice?.getRssi { rssi ->
            val map = mutableMapOf<String, Any?>()
            map["signal"] = rssi

            device.mpassUrl?.let {
                map["mpVersion"] = MpaasApi.getAppVersion(it)
            }
            map["firmwareVersion"] = result.softwareVersion

            val jsonObject = JSONObject()
            jsonObject["data"] = map
            sendMessageToTiny(device.getToTinyParmsCmd10(jsonObject.toJSONString()), "getDeviceData")
        }

    }

    protected fun onCmd8Result(cmd: Int, result: BleCmd8KeepHeartResult) {

    }

    protected fun onCommonCmdResult(cmd: Int, result: BleCmdResult) {

    }

    /**
     * Created on first access, so the channel exists only once the base class asks for it.
     */
    override val channelImpl: MpaasChannelBaseImpl by lazy {
        MpaasChannelImpl()
    }


    inner class MpaasChannelImpl : MpaasChannelBaseImpl() {

        /**
         * Timestamp of the last microphone-driven send; the decibel and spectrum listeners share
         * it, so together they send at most once per 300 ms.
         */
        var time = System.currentTimeMillis()

        /**
         * Makes onCreate bind the microphone service only once per channel instance.
         */
        var isService = true

        protected var audioConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {


            }

            // The binder is stored only when it is a MicrophoneBinder; any other binder is
            // ignored.
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {

                if (binder !is MicrophoneService.MicrophoneBinder) {
                    return
                }
                MicrophoneManage.binder = binder


            }
        }



        override fun onPrepare(filter: H5EventFilter?) {
            super.onPrepare(filter)
        }

        override fun onResume() {
            super.onResume()
            isSendApplet = true
        }

        override fun onStop() {
            super.onStop()
            isSendApplet = false
        }

        /**
         * ↓ 亲友端调用方法 ↓
         * ↓ 设备端回调方法 ↑
         */


        /**
         * 获取rssi 和版本号
         * 亲友端调用   返回结果
         */
        override fun onGetVersionAndSignal(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // Only sends the query; the answer reaches the page later through the id 0 branch of
            // cmdResultListener.
            sendDataToBle(currentDevice?.getBleToDeviceSearchDeviceInfoCmd0())
        }

        /**
         * 获取设备属性
         * 亲友端调用   返回结果
         */
        override fun onGetDeviceState(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            sendDataToBle(
                currentDevice?.getBleToDeviceSearchDeviceInfoCmd2(
                    event.param.getJSONObject("msg").toJSONString()
                )
            )
        }


        /**
         * 发送指令
         * 亲友端调用   返回结果
         */
        override fun onSendCmdToDevice(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            // type is read as a string, trimmed and parsed, so a non-numeric value throws
            // NumberFormatException; isLock defaults to false when the JSON returns null for it.
            sendDataToBle(
                currentDevice?.getBleToDeviceSetDevicePropertyCmd3(
                    event.param.getJSONObject("msg").toJSONString()
                ),
                event.param.getString("type").trim().toInt(),
                event.param.getBoolean("isLock") ?: false
            )
        }


        private var lastSendCmdTime: Long = 0L


        /**
         * 发送指令
         * 不对亲友端方面返回或做调用
         */
        private fun sendDataToBle(
            bleData: String?, type: Int = 2, isLock: Boolean = false
        ) {
            // Returns silently when the device is not a SingleBleDevice or there is no data. When
            // bleSender is null nothing is queued, but lastSendCmdTime is still updated.
            val device = currentDevice
            if(device !is SingleBleDevice)return
            if (bleData == null) return
            val bleMessage = device.reqCmdToBlePkg(bleData)
            val impl = NetApi.bleSender
            impl?.sendMessage(BleLockMessage(bleMessage, device.bleDevice))

            lastSendCmdTime = System.currentTimeMillis()
        }




        override fun onCreate() {
            super.onCreate()
            // The listener is tied to the channel lifecycle and filtered by this device id; no
            // registration happens without an id.
            currentDevice?.deviceId?.let { NetApi.addBleCmdResultListener(lifecycle, it, cmdResultListener) }




            // When the online notification names this device, an empty cmd10 payload ("{}") is
            // pushed to the page.
            device.getOnlineObverse().addObserver(lifecycle, NewObserver<String> { observable, s ->
                if (s == device.deviceId) {
                    val toTinyParams = device.getToTinyParmsCmd10("{}")
                    sendMessageToTiny(toTinyParams)
                }
            })

            if (isService) {
                isService = false
                /**  启动录音service  **/
                AppInit.context?.bindService(
                    Intent(
                        AppInit.context,
                        MicrophoneService::class.java
                    ), audioConnection, Context.BIND_AUTO_CREATE
                )
            }

        }

        /**  跳转到设备升级页面  **/
        override fun onUpdateFirmWare(
            event: H5Event,
            context: H5BridgeContext,
            result: JSONObject
        ) {
            val device = currentDevice
            if (device != null) {
                // Opens the firmware update page for this device, then closes the current page.
                SkipUtils.skip(BleUpdateFragment(device as SingleBleDevice))
                close()
            }
        }


        override fun onDestory() {
            super.onDestory()

            MicrophoneManage.stopRecordAudio()
            // Pairs with the bindService call in onCreate.
            AppInit.context.unbindService(audioConnection)


        }



        override fun onStopCollectionMicrophone(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            isSendApplet = false
            MicrophoneManage.stopRecordAudio()


            // Drops any packets still queued so that no stale audio commands reach the device
            // after collection stops.
            NetApi.bleSender?.clearAllMessage()



            // Tells the page that collection stopped: {"msg":{"data":{"94":1}}}.
            val topJsonObject = JSONObject()
            topJsonObject["msg"] = JSONObject().apply {
                this["data"] = JSONObject().apply {
                    this[CMD_SEND_MUSIC_DATA] = 1
                }
            }
            sendMessageToTiny(topJsonObject)

        }


        override fun onCollectDecibels(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            MicrophoneManage.startRecordAudio(91)
            MicrophoneManage.listenerDecibelsDevice { decibels ->
                if (System.currentTimeMillis() - time >= 300) {
                    time = System.currentTimeMillis()
                    // Maps 30 dB to 0 and 80 dB to 180. Anything from 130 dB up is capped at 360,
                    // and values below 30 dB give 0.
                    val zhi = (decibels - 30) * 3.6
                    // Example: 55 dB gives (55-30)*3.6 = 90, so property 5 is sent as 90.
                    var zhiData = zhi.toInt().coerceAtLeast(0)
                    if (zhi > 360) {
                        zhiData = 360
                    }
                    val ints = listOf(2, 3, 4, 5, 6)

                    val data = currentDevice.getBleToDeviceSetDevicePropertyCmd3(
                        JSONObject().apply {
                            // Properties 2, 3, 4 and 6 are fixed on every send; only property 5
                            // carries the level.
                            put("data", JSONObject.parseObject("{2: 0, 3: 65535, 4:500, 5: $zhiData, 6: 1000}"))
                        }.toString()
                    )

                    if (data != null) {
                        // The type is read again from the event on every send.
                        sendDataToBleMusic(data, event.getParam().getString("type").trim().toInt())
                    }



                }
            }

        }

        override fun onStartCollectionMicrophone(
            event: H5Event, context: H5BridgeContext, result: JSONObject
        ) {
            isSendApplet = true
            MicrophoneManage.startRecordAudio(93)
            MicrophoneManage.listener { byteArrayData ->

                val currentTime = System.currentTimeMillis()
                val temArray = mutableListOf<Int>()
                // the first 12 samples form the spectrum, any later sample triggers the throttled send
                for (index in byteArrayData.indices) {
                    if (index < 12) {
                        // Integer division scales each sample, then the value is clamped to 255
                        // and anything under 10 becomes 0. For example 4500 gives 15, 2400 gives 8
                        // and then 0, and 90000 gives 300 and then 255.
                        var temData = byteArrayData[index] / 300

                        if (temData > 255) {
                            temData = 255
                        }
                        if (temData < 10) {
                            temData = 0
                        }
                        temArray.add(temData)
                    } else if (currentTime - time >= 300) {
                        time = System.currentTimeMillis()
                        val data =
                            currentDevice.getBleToDeviceSetDevicePropertyCmd3(JSONObject().apply {
                                // A Kotlin list prints as "[a, b, …]", which parses as a JSON
                                // array under key "21".
                                put("data", JSONObject.parseObject("{\"21\":$temArray}"))
                            }.toString())
                        if (data != null) {
                            sendDataToBleMusic(data, event.getParam().getString("type").trim().toInt())
                        }
                    }
                }


            }

        }


        /**
         * Same packaging as sendDataToBle, but it leaves lastSendCmdTime untouched.
         */
        fun sendDataToBleMusic(bleData: String?, type: Int = 2) {
            if (bleData == null) return
            val device = currentDevice
            if(device !is SingleBleDevice)return
            val bleMessage = device.reqCmdToBlePkg(bleData)
            val impl = NetApi.bleSender
            impl?.sendMessage(BleLockMessage(bleMessage, device.bleDevice))
        }

        override fun onSincronizarAlFrente(event: H5Event, context: H5BridgeContext, result: JSONObject) {
            isSendApplet = true
            // The level history starts as 31 zeros.
            val decibelList = listOf<Int?>(0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,0,
                0).toMutableList()

            MicrophoneManage.listenerDecibels { decibels ->
                if (isSendApplet) {
                    // The oldest entry is dropped on every reading, but the list never falls below
                    // one entry.
                    if (decibelList.size>1){
                        decibelList.removeAt(0)
                    }
                    // Example: 60 dB gives 30*3.6-40 = 68 and is appended. Negative results become
                    // 1. A value above 255, such as 120 dB giving 284, is not appended, so the
                    // list shrinks by one.
                    val i = (decibels - 30) * 3.6 - 40
                    val decibelObj = if (i >= 0 )i.toInt() else 1
                    if (decibelObj <= 255) {
                        decibelList.add(decibelObj)
                    }
                    val topJsonObject = JSONObject()
                    topJsonObject["msg"] = JSONObject().apply {
                        this["data"] = JSONObject().apply {
                            // Sends the whole history under key "95" on every reading while
                            // isSendApplet is set.
                            this[CMD_SEND_MUSIC_DATA2] = decibelList
                        }
                    }
                    sendMessageToTiny(topJsonObject, "getDeviceMusicData")
                }
            }
        }






        override fun getCustomTitleNav(): BaseAbsTitleView {
            return DeviceMpaasTitleView(AppInit.context, device, onClickEditListener, false, "bianjianniu")
        }

        /**
         * Pushes a fixed type 65 message to the page through the device's mpaas when the edit
         * button is pressed.
         */
        val onClickEditListener: () -> Unit = {
            currentDevice.mpaas?.sendMessageToTiny("{\"type\":\"65\",\"msg\":{\"data\":{\"65\":1}}}","getDeviceData")
        }


    }


    companion object {

        /**
         * Page data keys: "95" carries the level history and "94" signals that collection stopped.
         */
        const val CMD_SEND_MUSIC_DATA2 = "95"

        const val CMD_SEND_MUSIC_DATA = "94"

    }
}
