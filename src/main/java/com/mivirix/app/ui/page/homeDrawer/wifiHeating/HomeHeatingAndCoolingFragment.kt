/*
 * A fragment that shows and sets one level from 0 to 100 for a device, using a seek bar, a text
 * label and two step buttons. onLazyLoad first works out which device to use, taking it from the
 * constructor or from an id saved in the instance state. For a group device it reads a cached
 * level from the global repository. For other devices it registers two report listeners and sends
 * an info request. Reports with cmd 2 carry attribute "3" as ten times the level, and the
 * listeners push that value to the views. User changes go through sendMessageToDevice, which sends
 * a cmd-3 property set over a server route and a same-network route, and the listeners are removed
 * in onPause.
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
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.lib.repository.Repository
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

@LayoutId(R.layout.fragment_home_heating_and_cooling)
class HomeHeatingAndCoolingFragment : BaseVmFragment {
    /**
     * Set either by the one-argument constructor or in onLazyLoad from the saved id. The
     * no-argument constructor leaves it unset, so onSaveInstanceState, onLazyLoad and onPause
     * check isInitialized before using it.
     */
    private lateinit var device: Device

    //获取设备信息UI播报
    val serverAndCoolingListener: (result: Map<String, String>, device: Device) -> Unit =
        { result, device ->
            if (!progressIsActivity) {
                // On this channel "message" holds a JSON string. The payload sits under msg.data,
                // and only reports with cmd 2 are applied.
                result["message"]?.let {
                    val message = JSONObject.parseObject(it)
                    val data = message.getJSONObject("msg")?.getJSONObject("data")
                    if (data != null && message.getIntValue("cmd") == 2) {
                        // Attribute "3" carries ten times the shown value, and integer division
                        // truncates: "455" shows as 45. A report without "3" is ignored.
                        var value = (data.getString("3") ?: return@let).toInt().div(10)
                        // The value is clamped to 1..100. For example, "5" becomes 0 after
                        // division and then 1, and "1200" becomes 120 and then 100. A device
                        // report therefore never shows 0, even though the reduce button can reach
                        // 0.
                        if (value <= 0) {
                            value = 1
                        }
                        if (value > 100) {
                            value = 100
                        }
                        // The listener runs on the TCP reader thread, so the view update is
                        // posted to Main.
                        viewScope.launch(Dispatchers.Main) {
                            num = value
                            seekBar.progress = num
                            text.text = num.toString()
                            setButton()
                        }
                    }
                }
            }
        }
    /**
     * Handles the same report when it arrives already parsed from the same-network channel. Here
     * cmd is read from the top level and data from under msg. The clamp is written in the opposite
     * order but gives the same result.
     */
    val wifiAndCoolingListener: (result: JSONObject, device: Device) -> Unit = { result, device ->
        if (!progressIsActivity) {
            result.getJSONObject("msg")?.let { message ->
                val data = message.getJSONObject("data")
                if (data != null && result.getIntValue("cmd") == 2) {
                    var value = (data.getString("3") ?: return@let).toInt().div(10)
                    if (value > 100) {
                        value = 100
                    }
                    if (value <= 0) {
                        value = 1
                    }
                    viewScope.launch(Dispatchers.Main) {
                        num = value
                        // Checked again on Main because a drag may have started between receiving
                        // the report and running this block. num and the button icons are still
                        // updated in that case.
                        if (!progressIsActivity) {
                            seekBar.progress = num
                            text.text = num.toString()
                        }
                        setButton()
                    }
                }
            }
        }
    }

    /**
     * Used when the system recreates the fragment. The device is then found in onLazyLoad through
     * the saved "deviceId".
     */
    constructor()

    constructor(device: Device) : super() {
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the device was never set, the id from the earlier saved state is carried forward, so
        // a fragment recreated twice before loading still keeps its id.
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else getInstanceState()?.getString("deviceId"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A saved id that DeviceManage can find replaces the constructor device. An unknown id
        // leaves the field as it was.
        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { device ->
                this.device = device
            }
        }
        if (!::device.isInitialized) return
        // A group is not queried over the network. Its level comes from the repository cache,
        // which sendMessageToDevice writes.
        if (device is WifiGroupDevice) {
            val data = Repository.getGlobalRepository()
                .getGroupDeviceProperty(device.deviceId.toString())
            if (data.getString("3") != null) {
                // Here "455" becomes 45.5 and then 45. Unlike the listeners there is no clamp, and
                // if "3" is missing the views keep num at 0.
                num = (data.getString("3").toDouble() / 10).toInt()
                seekBar.progress = num
                text.text = num.toString()
            }
        } else {
            // Listeners are added only when DeviceManage knows the device and its net type is WIFI
            // or WIFI_BLE. Each is tied to the fragment lifecycle and keyed by the device id.
            DeviceManage.findDeviceById(device.deviceId)?.let {
                when (it.deviceNetType) {
                    DeviceNetType.WIFI, DeviceNetType.WIFI_BLE -> {
                        //监听设备状态并作出UI驱动
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            serverAndCoolingListener
                        )
                        //监听设备状态并作出UI驱动
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            device.deviceId.toString(),
                            wifiAndCoolingListener
                        )
                    }
                    else -> {
                    }
                }
            }
            //获取设备信息 ： 主动获取一下
            val deviceInfoCmd = JSONObject()
            // The request body is {"attr":[0]}. The reply arrives through the listeners registered
            // above.
            val attrList = listOf(
                0
            )
            deviceInfoCmd["attr"] = attrList
            val jsonObjectStr = deviceInfoCmd.toString()
            // A SingleWifiDevice gets the request twice: once as a type-2 publish to the server
            // address and once as a local TCP command. A route whose sender getter returns null is
            // skipped.
            if (device is SingleWifiDevice) {
                //路由转发
                NetApi.getNetTcpSender()?.sendMessage(
                    (device).getToServerPublish(2, jsonObjectStr),
                    (device as SingleWifiDevice).serverTcpIpAddress,
                    (device as SingleWifiDevice).port
                )
                //同网发送
                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as SingleWifiDevice).getWifiToDeviceSearchDeviceInfoCmd2(
                        jsonObjectStr
                    ),
                    (device as SingleWifiDevice).localhostTcpIpAddress,
                    (device as SingleWifiDevice).localhostTcpPort
                )
            }
            // This is a separate check rather than an else, and it sends the same pair of messages
            // for a WifiBleDevice.
            if (device is WifiBleDevice) {
                //路由转发
                NetApi.getNetTcpSender()?.sendMessage(
                    device.getToServerPublish(2, jsonObjectStr),
                    (device as WifiBleDevice).serverTcpIpAddress,
                    device.port
                )
                //同网发送
                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as WifiBleDevice).getWifiToDeviceSearchDeviceInfoCmd2(jsonObjectStr),
                    (device as WifiBleDevice).localhostTcpIpAddress,
                    (device as WifiBleDevice).localhostTcpPort
                )
            }
        }
        // Sets the button icons from num after loading, whether or not a cached or reported value
        // arrived.
        setButton()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seebar: SeekBar, progress: Int, fromUser: Boolean) {
                text.text = progress.toString()
                // While dragging, at most one send goes out every 200 ms, counted from
                // lastSendTime. For example, moves at 0, 120 and 250 ms send at 0 and 250.
                // Progress set by code runs with progressIsActivity false, so it only updates the
                // text.
                if (progressIsActivity && System.currentTimeMillis() - lastSendTime >= 200) {
                    sendMessageToDevice(seebar, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = true
            }

            // The final position is always sent on release, even inside the 200 ms window, so the
            // last change is not lost to the throttle.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = false
                sendMessageToDevice(seekBar, seekBar.progress)
            }
        })
    }

    /**
     * Updated on every send, including sends from the buttons, so a click also delays the next
     * drag send.
     */
    private var lastSendTime = 0L
    /**
     * Builds {"attr":[1,2,3],"data":{"1":255,"2":0,"3":num*10}}; a level of 45 sends "3":450, the
     * same x10 scale the listeners divide back.
     */
    private fun sendMessageToDevice(seebar: SeekBar, progress: Int) {
        lastSendTime = System.currentTimeMillis()
        num = progress
        text.text = num.toString()
        val controlCmd = JSONObject()
        val attrList = listOf(
            1,
            2,
            3
        )
        controlCmd["attr"] = attrList
        val property = JSONObject()
        property["1"] = 255
        property["2"] = 0
        property["3"] = num * 10
        controlCmd["data"] = property
        val jsonObjectStr = controlCmd.toString()
        // For a group, each member that is a WifiBleDevice or a SingleWifiDevice gets both routes,
        // and members of other types are skipped. If groupDevices is null, no message goes out but
        // the cache below is still written.
        if (device is WifiGroupDevice) {
            (device as WifiGroupDevice).groupDevices?.let { devices ->
                for (device in devices) {
                    if (device is WifiBleDevice) {
                        //路由转发
                        NetApi.getNetTcpSender()?.sendMessage(
                            device.getToServerPublish(3, jsonObjectStr),
                            device.serverTcpIpAddress,
                            device.port
                        )
                        //同网发送
                        NetApi.getWifiTcpSender()?.sendMessage(
                            device.getWifiToDeviceSetDevicePropertyCmd3(
                                jsonObjectStr
                            ),
                            device.localhostTcpIpAddress,
                            device.localhostTcpPort
                        )
                    } else if (device is SingleWifiDevice) {
                        //路由转发
                        NetApi.getNetTcpSender()?.sendMessage(
                            device.getToServerPublish(3, jsonObjectStr),
                            device.serverTcpIpAddress,
                            device.port
                        )
                        //同网发送
                        NetApi.getWifiTcpSender()?.sendMessage(
                            device.getWifiToDeviceSetDevicePropertyCmd3(
                                jsonObjectStr
                            ),
                            device.localhostTcpIpAddress,
                            device.localhostTcpPort
                        )
                    }
                }
            }
            // The !! throws if the group has no id.
            val device = device
            val groupDeviceProperty =
                Repository.getGlobalRepository().getGroupDeviceProperty(device.deviceId!!)
            // The cache is updated after sending, so the next onLazyLoad for this group shows the
            // level just chosen.
            groupDeviceProperty["3"] = num * 10
            Repository.getGlobalRepository().setGroupDeviceProperty(
                this@HomeHeatingAndCoolingFragment.device.deviceId.toString(),
                groupDeviceProperty
            )
        } else {
            // A single device gets a type-3 publish through the server and the set-property
            // command through local TCP. The two type checks run independently.
            if (device is SingleWifiDevice) {
                //路由转发
                NetApi.getNetTcpSender()?.sendMessage(
                    (device).getToServerPublish(3, jsonObjectStr),
                    (device as SingleWifiDevice).serverTcpIpAddress,
                    (device as SingleWifiDevice).port
                )
                //同网发送
                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as SingleWifiDevice).getWifiToDeviceSetDevicePropertyCmd3(
                        jsonObjectStr
                    ),
                    (device as SingleWifiDevice).localhostTcpIpAddress,
                    (device as SingleWifiDevice).localhostTcpPort
                )
            }
            if (device is WifiBleDevice) {
                //路由转发
                NetApi.getNetTcpSender()?.sendMessage(
                    device.getToServerPublish(3, jsonObjectStr),
                    (device as WifiBleDevice).serverTcpIpAddress,
                    device.port
                )
                //同网发送
                NetApi.getWifiTcpSender()?.sendMessage(
                    (device as WifiBleDevice).getWifiToDeviceSetDevicePropertyCmd3(
                        jsonObjectStr
                    ),
                    (device as WifiBleDevice).localhostTcpIpAddress,
                    (device as WifiBleDevice).localhostTcpPort
                )
            }
        }
        // Refreshes the icons for the new num, including after a drag where no button was pressed.
        setButton()
    }


    /**
     * The lower bound here is 0, while a device report never shows below 1.
     */
    @PreventQuickOnClick(R.id.iv_WarmAndCold_reduce)
    fun reduceOnClick() {
        if (num <= 0) {
            return
        }
        --num
        text.text = num.toString()
        // Setting the progress fires onProgressChanged with progressIsActivity false, so it sends
        // nothing. The explicit send on the next line is the only message.
        seekBar.progress = num
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }

    @PreventQuickOnClick(R.id.iv_WarmAndCold_increase)
    fun increaseOnClick() {
        // Caps at 100, the seek bar range the listeners also clamp to.
        if (num >= 100) {
            return
        }
        ++num
        text.text = num.toString()
        seekBar.progress = num
        sendMessageToDevice(seekBar, seekBar.progress)
        setButton()
    }

    /**
     * The shown level, written by the listeners, the group cache read, drags and the buttons.
     */
    var num = 0
    /**
     * Each icon depends on one bound. The reduce icon is used at 0 and triangle_reduce above 0.
     * The increase icon is used at 100 and triangle_increase below 100.
     */
    fun setButton() {
        if (num == 0) {
            ivWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if (num > 0) {
            ivWarmAndColdReduce.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }
        if (num == 100) {
            ivWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if (num < 100) {
            ivWarmAndColdIncrease.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }
    }

    @BindView(R.id.iv_WarmAndCold_increase)
    lateinit var ivWarmAndColdIncrease: ImageView

    @BindView(R.id.iv_WarmAndCold_reduce)
    lateinit var ivWarmAndColdReduce: ImageView

    @BindView(R.id.sb_brightness_seebar)
    lateinit var seekBar: SeekBar

    @BindView(R.id.text_warmAndCold)
    lateinit var text: TextView

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. It gates both listeners and the
     * drag throttle.
     */
    var progressIsActivity = false
    override fun onPause() {
        super.onPause()
        if (!::device.isInitialized) return
        // The listeners are removed only if DeviceManage still finds the device. They are added
        // again on the next onLazyLoad.
        DeviceManage.findDeviceById(device.deviceId)?.let {
            NetApi.rmWifiDeviceSendMessageToClientListener(
                device.deviceId.toString(),
                wifiAndCoolingListener
            )
            NetApi.rmServerSendMessageToClientListener(
                device.deviceId.toString(),
                serverAndCoolingListener
            )
        }
    }
}
