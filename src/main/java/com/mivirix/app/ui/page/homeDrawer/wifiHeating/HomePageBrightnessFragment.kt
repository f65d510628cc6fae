/*
 * Shows and controls one device's brightness level from 1 to 100, using a seek bar, minus and plus
 * buttons and a text label, and sends ten times the level to the device under key "4". For a
 * WifiGroupDevice, the starting level comes from the global repository's cached group properties.
 * Changes go to each member device and back into that cache. For other devices, onLazyLoad
 * registers a server listener and a local Wi-Fi listener, then asks for attribute 0 over both TCP
 * senders, and the listeners update num when a cmd 2 report arrives. onLazyLoad resolves the
 * device and installs the seek bar listener; onPause removes the listeners.
 */
package com.mivirix.app.ui.page.homeDrawer.wifiHeating

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.WifiGroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.net.api.NetApi
import com.mivirix.net.api.abs.sendMessage
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 亮度控制
 *
 */
@LayoutId(R.layout.fragment_home_page_brightness)
class HomePageBrightnessFragment : BaseVmFragment {

    @BindView(R.id.sb_seebar)
    lateinit var seekBar: SeekBar
    /**
     * True only between the start and end of a drag on the seek bar. While it is set, incoming
     * device reports are ignored and progress changes are throttled.
     */
    var progressIsActivity = false
    /**
     * Holds the last key "1" value read from the group cache or from a device report.
     */
    var switch = 0
    /**
     * Current level. The buttons and listeners keep it in 1..100, and the device receives num *
     * 10.
     */
    var num = 1  //档位数字

    /**
     * Set by the device constructor or, after recreation, looked up from the saved id in
     * onLazyLoad. onSaveInstanceState, onLazyLoad and onPause check isInitialized before using it.
     */
    private lateinit var device: Device

    @BindView(R.id.iv_brightness_reduce)
    lateinit var ivBrightnessReduce: ImageView

    @BindView(R.id.iv_brightness_increase)
    lateinit var ivBrightnessIncrease: ImageView

    @BindView(com.mivirix.net.R.id.text)
    lateinit var text: TextView

    // 上次发送的时间戳
    private var lastSendTime: Long = 0

    /**
     * Android uses the no-arg constructor when it recreates the fragment, so device must then come
     * from the saved id.
     */
    constructor() : super()

    constructor(device: Device) : super() {
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When device was never resolved, the id from the earlier saved state is written again, so
        // the id survives repeated recreation.
        outState.putString(
            "deviceId",
            if (this::device.isInitialized) device.deviceId else getInstanceState()?.getString("deviceId")
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A saved id replaces the constructor's device, but only when DeviceManage still finds a
        // device for it.
        getInstanceState()?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { device ->
                this.device = device
            }
        }
        // Without a device nothing loads, and the seek bar listener is never installed.
        if (!this::device.isInitialized) return
        if (device is WifiGroupDevice) {
            val map = Repository.getGlobalRepository().getGroupDeviceProperty(
                device.getDeviceId().toString()
            )
            val endowmentBrightNess = map.getString("4")//亮度
            val openTime = map.getString("1")//开关
            openTime?.let {
                switch = it.toInt()
            }
            endowmentBrightNess?.let {
                // The stored value is divided by ten and truncated, so "37" gives 3.7 and then num
                // 3, while "0" or a negative value gives 1.
                val brightness = it.toDouble() / 10
                // 确保num的值至少为1
                num = (if (brightness <= 0.0) 1.0 else brightness).toInt()
                seekBar.setProgress(num)
                text.text = "$num"
            }
        } else {
            // 注册设备消息监听
            DeviceManage.findDeviceById(device.deviceId)?.let {
                // Listeners are registered only for the WIFI_BLE and WIFI net types. For other
                // types, num changes only through input on this screen.
                when (it.deviceNetType) {
                    DeviceNetType.WIFI_BLE, DeviceNetType.WIFI -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            serverBrightnessListener
                        )
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            wifiBrightnessListener
                        )
                    }

                    else -> {}
                }
            }

            // 拿设备信息
            val attrList = mutableListOf<Int>()
            // The attribute list [0] with no data is sent with code 2, and the listeners act on
            // replies whose cmd is 2.
            attrList.add(0)
            val msgJSON = JSONObject()
            msgJSON["attr"] = attrList
            val msg = msgJSON.toString()
            // The same query goes to the server address and port and to the device's local address
            // and port. Each send happens only when its sender is non-null.
            if (device is SingleWifiDevice) {
                NetApi.netTcpSender?.sendMessage(
                    (device as SingleWifiDevice)
                        .getToServerPublish(2, msg),
                    (device as SingleWifiDevice)
                        .serverTcpIpAddress,
                    device.port
                )
                NetApi.wifiTcpSender?.sendMessage(
                    (device as SingleWifiDevice)
                        .getWifiToDeviceSearchDeviceInfoCmd2(msg),
                    (device as SingleWifiDevice)
                        .localhostTcpIpAddress,
                    (device as SingleWifiDevice)
                        .localhostTcpPort
                )
            }
            // A WifiBleDevice gets the same pair of sends, and a device of neither type gets no
            // query.
            if (device is WifiBleDevice) {
                NetApi.netTcpSender?.sendMessage(
                    device.getToServerPublish(2, msg),
                    (device as WifiBleDevice)
                        .serverTcpIpAddress,
                    device.port
                )
                NetApi.wifiTcpSender?.sendMessage(
                    (device as WifiBleDevice)
                        .getWifiToDeviceSearchDeviceInfoCmd2(msg),
                    (device as WifiBleDevice)
                        .localhostTcpIpAddress,
                    (device as WifiBleDevice)
                        .localhostTcpPort
                )
            }
        }
        // Sets the button icons for the starting num before any user input.
        setButton()//设置按钮颜色
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                text.text = "$progress"
                // Progress set from code, by the buttons or the listeners, only updates the label
                // here, because no drag is active. During a drag, a send happens only when at
                // least 200 ms have passed since the last send. For example, after a send at t,
                // events at t+120 and t+250 send only at t+250.
                if (progressIsActivity) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastSendTime >= 200) {
                        sendMessageToDevice(seekBar, progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = false
                // The release always sends the final progress, so a value the throttle skipped
                // still reaches the device.
                sendMessageToDevice(seekBar, seekBar.progress)
            }
        })

    }


    /**
     * 发送消息给设备
     * @param seekBar SeekBar
     * @param progress Int
     */
    private fun sendMessageToDevice(seekBar: SeekBar, progress: Int) {
        val currentTime = System.currentTimeMillis()
        // Every send restarts the 200 ms window, including sends from the buttons and from a
        // release.
        lastSendTime = currentTime
        // Progress 0 becomes level 1, so key "4" never receives 0.
        num = if (progress <= 0) {
            1
        } else {
            progress
        }
        text.text = "${num}"

        //改变设备状态
        val attrList = mutableListOf<Int>()
        // Attributes 1, 2 and 4 are written together: 255 under "1", 0 under "2" and the level
        // times ten under "4". For example, num 7 puts 70 under "4".
        attrList.add(1)
        attrList.add(2)
        attrList.add(4)
        val msgJSON = JSONObject()
        msgJSON["attr"] = attrList
        val dataJson = JSONObject()
        dataJson["1"] = 255
        dataJson["2"] = 0
        dataJson["4"] = num * 10
        msgJSON["data"] = dataJson
        val msg = msgJSON.toString()
        if (device is WifiGroupDevice) {
            val device = device as WifiGroupDevice
            // Each member of the group gets the code 3 publish and the property-set command.
            // Members of other types are skipped, and a null member list sends nothing.
            device.groupDevices?.forEach { item ->
                when (item) {
                    is WifiBleDevice -> {
                        NetApi.netTcpSender?.sendMessage(
                            item.getToServerPublish(3, msg),
                            (item)
                                .serverTcpIpAddress,
                            item.port
                        )
                        NetApi.wifiTcpSender?.sendMessage(
                            (item)
                                .getWifiToDeviceSetDevicePropertyCmd3(msg),
                            (item)
                                .localhostTcpIpAddress,
                            (item)
                                .localhostTcpPort
                        )
                    }

                    is SingleWifiDevice -> {
                        NetApi.netTcpSender?.sendMessage(
                            item.getToServerPublish(3, msg),
                            (item)
                                .serverTcpIpAddress,
                            item.port
                        )
                        NetApi.wifiTcpSender?.sendMessage(
                            (item)
                                .getWifiToDeviceSetDevicePropertyCmd3(msg),
                            (item)
                                .localhostTcpIpAddress,
                            (item)
                                .localhostTcpPort
                        )
                    }
                }
            }
            // After the sends, the cached group map gets the new key "4" value, which onLazyLoad
            // reads back as the starting level.
            val map: JSONObject = Repository.getGlobalRepository().getGroupDeviceProperty(
                (device).deviceId!!
            )
            // 改变亮度值
            map["4"] = num * 10
            // 保存分组设备属性
            Repository.getGlobalRepository().setGroupDeviceProperty(
                device.deviceId.toString(),
                map
            )
        } else {
            // Non-group devices get the same code 3 server publish and local property-set command
            // as group members.
            if (device is SingleWifiDevice) {
                NetApi.netTcpSender?.sendMessage(
                    device.getToServerPublish(3, msg),
                    (device as SingleWifiDevice)
                        .serverTcpIpAddress,
                    device.port
                )
                NetApi.wifiTcpSender?.sendMessage(
                    (device as SingleWifiDevice)
                        .getWifiToDeviceSetDevicePropertyCmd3(msg),
                    (device as SingleWifiDevice)
                        .localhostTcpIpAddress,
                    (device as SingleWifiDevice)
                        .localhostTcpPort
                )
            }
            if (device is WifiBleDevice) {
                NetApi.netTcpSender?.sendMessage(
                    device.getToServerPublish(3, msg),
                    (device as WifiBleDevice)
                        .serverTcpIpAddress,
                    device.port
                )
                NetApi.wifiTcpSender?.sendMessage(
                    (device as WifiBleDevice)
                        .getWifiToDeviceSetDevicePropertyCmd3(msg),
                    (device as WifiBleDevice)
                        .localhostTcpIpAddress,
                    (device as WifiBleDevice)
                        .localhostTcpPort
                )
            }
        }

        // 设置加减档按钮颜色
        setButton()
    }

    @PreventQuickOnClick(R.id.iv_brightness_reduce)
    fun reduceOnClick() {
        // Level 1 is the floor. Otherwise the method lowers num, moves the seek bar, sends and
        // refreshes the icons.
        if (num <= 1) {
            return
        }
        num--

        // 设置亮度
        text.text = "${num}"
        // Setting progress fires onProgressChanged, which only updates the label because no drag
        // is active. The explicit send below does the device update.
        seekBar.progress = num
        //改变设备状态
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }

    @PreventQuickOnClick(R.id.iv_brightness_increase)
    fun increaseOnClick() {
        // Level 100 is the ceiling, the same limit the listeners clamp to.
        if (num >= 100) {
            return
        }
        num++

        // 设置亮度
        text.text = "${num}"
        seekBar.progress = num
        //改变设备状态
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }

    /**
     * 设置加减档按钮颜色
     */
    fun setButton() {
        // The reduce and increase drawables are used at the limits 1 and 100, and the triangle
        // drawables are used for levels in between.
        if (num == 1) {
            ivBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if (num > 1) {
            ivBrightnessReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }
        if (num == 100) {
            ivBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if (num < 100) {
            ivBrightnessIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }
    }

    /**
     * Handles server pushes. The "message" string is parsed as JSON, and only cmd 2 with a
     * msg.data object changes the level. Every report is skipped while the user drags.
     */
    val serverBrightnessListener: (Map<String, String>, Device) -> Unit = { type: Map<String, String>, dev: Device ->
        if (!progressIsActivity)
            type["message"]?.let {
                JSONObject.parseObject(it).let { js ->
                    if (js.getIntValue("cmd") == 2) {
                        js.getJSONObject("msg")?.let { msg ->
                            msg.getJSONObject("data")?.let { dt ->
                                val endowmentBrightNess = dt.getString("4")//亮度
                                val openTime = dt.getString("1")//开关
                                switch = openTime.toInt()
                                // The reported value is divided by ten and clamped to 1..100. For
                                // example, "455" gives 45, "5" gives 0 and then 1, and "1500"
                                // gives 150 and then 100.
                                var value = endowmentBrightNess.toInt() / 10
                                // 确保num的值在1到100之间
                                if (value <= 0) {
                                    value = 1
                                }
                                if (value > 100) {
                                    value = 100
                                }
                                // The listener runs on the TCP reader thread, so the view
                                // update is posted to Main.
                                viewScope.launch(Dispatchers.Main) {
                                    // num is written in the Main coroutine, on the same thread
                                    // where the buttons read and change it.
                                    num = value
                                    seekBar.progress = num
                                    text.text = "${num}"
                                    // 设置加减档按钮颜色
                                    setButton()
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Handles local Wi-Fi pushes that arrive already parsed, with the same cmd 2 rule and scaling
     * as the server listener.
     */
    val wifiBrightnessListener: (JSONObject, Device) -> Unit = { js: JSONObject, dev: Device ->
        if (!progressIsActivity)
            js.getJSONObject("msg")?.let { msg ->
                msg.getJSONObject("data")?.let { dt ->
                    if (js.getIntValue("cmd") == 2) {
                        val endowmentBrightNess = dt.getString("4")//亮度
                        val openTime = dt.getString("1")//开关
                        switch = openTime.toInt()
                        var value = endowmentBrightNess.toInt() / 10
                        if (value > 100) {
                            value = 100
                        }
                        // 确保num的值至少为1
                        if (value <= 0) {
                            value = 1
                        }
                        viewScope.launch(Dispatchers.Main) {
                            num = value
                            // The drag flag is checked again on Main, because a drag can start
                            // between parsing and this coroutine. num and the icons are still
                            // updated, but the seek bar and label are left alone.
                            if (!progressIsActivity) {
                                seekBar.progress = num
                                text.text = "${num}"
                            }
                            // 设置加减档按钮颜色
                            setButton()
                        }
                    }
                }
            }
    }

    override fun onPause() {
        super.onPause()
        // Removal happens only when device is set and DeviceManage still finds it, matching the
        // lookup done before the listeners were registered.
        if (!this::device.isInitialized) return
        DeviceManage.findDeviceById(device.deviceId)?.let {
            NetApi.rmWifiDeviceSendMessageToClientListener(
                device.deviceId.toString(), wifiBrightnessListener
            )
            NetApi.rmServerSendMessageToClientListener(
                device.deviceId.toString(), serverBrightnessListener
            )
        }
    }
}
