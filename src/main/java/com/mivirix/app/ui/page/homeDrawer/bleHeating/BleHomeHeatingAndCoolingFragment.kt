/*
 * Shows and edits one 0–100 level for a BLE device or BLE group, keeping a seek bar, a text label
 * and two step buttons in sync. On lazy load the device comes from the constructor or is restored
 * by id from saved state. A group reads its cached property "3" from the repository, while a
 * single BLE device registers a result listener and sends a query packet. Every user change goes
 * through sendMessageToDevice, which writes ten times the level into property "3". Device replies
 * update the level on the main thread unless the user is dragging.
 */
package com.mivirix.app.ui.page.homeDrawer.bleHeating

import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ble拖动加热和关闭
 */
@LayoutId(R.layout.fragment_ble_home_heating_and_cooling)
class BleHomeHeatingAndCoolingFragment : BaseVmFragment {
    /**
     * Set by the second constructor or, after recreation, by onLazyLoad from the saved id;
     * onLazyLoad and onPause return early while it is unset.
     */
    private lateinit var device: Device

    constructor()

    constructor(device: Device) : super() {
        this.device = device
    }
    @BindView(R.id.sb_ble_brightness_seebar)
    lateinit var sbBleBrightnessSeebar: SeekBar

    @BindView(R.id.text_ble_warmAndCold)
    lateinit var textBleWarmAndCold: TextView
    @BindView(R.id.iv_ble_WarmAndCold_reduce)
    lateinit var ivBleWarmAndColdReduce: ImageView
    @BindView(R.id.iv_ble_WarmAndCold_increase)
    lateinit var ivBleWarmAndColdIncrease: ImageView

    /**
     * When the device was never restored, the id saved earlier is carried forward so a later
     * recreation can still find the device.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else getInstanceState()?.getString("deviceId"))
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // A saved id that matches a known device replaces the constructor device; if nothing
        // matches, the constructor device, if any, stays.
        getInstanceState()?.apply {
            DeviceManage.findDeviceById(getString("deviceId"))?.let {
                device = it
            }
        }
        // Without a device nothing is queried and no seek bar listener is attached.
        if (!::device.isInitialized) return
        if (device is BleGroupDevice) {
            val globalRepository = Repository.globalRepository
            val getGroupDeviceProperty = globalRepository.getGroupDeviceProperty(device.deviceId.toString())
            getGroupDeviceProperty.getString("3")?.apply {
                // Property "3" holds ten times the level, so "450" becomes 45; integer division
                // drops the remainder, so "455" also gives 45.
                num = toInt() / 10
                sbBleBrightnessSeebar?.progress = num
                textBleWarmAndCold?.text = num.toString()
            }
        } else {
            // Only BLE devices known to DeviceManage get the result listener, tied to the fragment
            // lifecycle; onPause removes it again.
            val findDeviceById = DeviceManage.findDeviceById(device.deviceId)
            if (null != findDeviceById) {
                when (findDeviceById.deviceNetType) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(
                            lifecycle,
                            device.deviceId.toString(), bleListenerWarmAndCold
                        )
                    }
                    else -> {
                    }
                }
            }

            // Asks the device for its properties with a command-2 packet; the reply reaches
            // bleListenerWarmAndCold, which sets the level, and nothing is sent when there is no
            // BLE sender.
            if (device is SingleBleDevice) {
                val bleSender = NetApi.bleSender
                if (null != bleSender) {
                    val reqCmdToBlePkg =
                        device.reqCmdToBlePkg((device as SingleBleDevice).getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[0]}"))
                    bleSender.sendMessage(
                        BleLockMessage(
                            reqCmdToBlePkg, (device as SingleBleDevice).bleDevice,
                            2
                        )
                    )
                }
            }
        }
        // Icons are set before the listener is attached, from the level read above or from 0.
        setButton()


        // 拖动条监听
        sbBleBrightnessSeebar?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                textBleWarmAndCold?.text = progress.toString()
                // While dragging, a packet goes out at most once per 200 ms; changes made from
                // code, or made between sends, only update the label.
                if (progressIsActivity && System.currentTimeMillis() - lastSendCmdTime >= 200L) {
                    sendMessageToDevice(seekBar, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = true
            }

            // The final position is always sent, so a value skipped by the throttle still reaches
            // the device.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                progressIsActivity = false
                sendMessageToDevice(seekBar, seekBar.progress)
            }
        })
    }

    private fun sendMessageToDevice(
        seekBar: SeekBar,
        progress: Int
    ) {
        // Restarts the 200 ms throttle window checked in onProgressChanged.
        lastSendCmdTime = System.currentTimeMillis()
        num = progress
        textBleWarmAndCold?.text = num.toString()
        val data = listOf<Int>(1, 2, 3)
        val attrDataJson = JSONObject().apply {
            put("attr", data)
        }
        // Attribute 1 is set to 255, attribute 2 to 0 and attribute 3 to ten times the level, so
        // level 45 is sent as 450.
        val json = JSONObject().apply {
            put("1", 255)
            put("2", 0)
            put("3", num * 10)
        }
        attrDataJson.put("data", json)



        val command = attrDataJson.toString()
        // A group sends nothing itself: each member that is a SingleBleDevice gets the command,
        // then the group's cached property "3" is updated so the next onLazyLoad shows the new
        // level.
        if (device is BleGroupDevice) {
            (device as BleGroupDevice).groupDevices?.forEach { device ->
                if (device is SingleBleDevice) {
                    sendDataToBle(
                        device,
                        device.getBleToDeviceSetDevicePropertyCmd3(command)
                    )
                }
            }
            val id = device.deviceId
            val globalRepository = Repository.globalRepository
            val jsonObject = globalRepository.getGroupDeviceProperty(id!!)
            jsonObject?.put("3", num * 10)
            globalRepository.setGroupDeviceProperty(device.deviceId.toString(), jsonObject)
        } else {
            // A single device gets the packet as message type 3, next to the set-property command.
            if (device is SingleBleDevice) {
                val bleSender = NetApi.bleSender
                if (null != bleSender) {
                    val reqCmdToBlePkg =
                        device.reqCmdToBlePkg((device as SingleBleDevice).getBleToDeviceSetDevicePropertyCmd3(command))
                    bleSender.sendMessage(
                        BleLockMessage(
                            reqCmdToBlePkg, (device as SingleBleDevice).bleDevice,
                            3
                        )
                    )
                }
            }
        }
        setButton()
    }

    // 减少
    @PreventQuickOnClick(R.id.iv_ble_WarmAndCold_reduce)
    fun reduceOnClick() {
        // The buttons keep the level within 0–100 in steps of one.
        if (num <= 0) {
            return
        }
        num -= 1
        setButton()
        textBleWarmAndCold?.text = num.toString()
        // Setting progress from code fires onProgressChanged, which only updates the label outside
        // a drag; the call below does the actual write.
        sbBleBrightnessSeebar.progress = num
        sendMessageToDevice(sbBleBrightnessSeebar, sbBleBrightnessSeebar.progress)
    }

    // 增加
    @PreventQuickOnClick(R.id.iv_ble_WarmAndCold_increase)
    fun increaseOnClick() {
        if (num >= 100) {
            return
        }

        num += 1
        setButton()
        textBleWarmAndCold?.text = num.toString()
        sbBleBrightnessSeebar.progress = num
        sendMessageToDevice(sbBleBrightnessSeebar, sbBleBrightnessSeebar.progress)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration made in onLazyLoad for devices still known to DeviceManage.
        if (!::device.isInitialized) return
        if (DeviceManage.findDeviceById(device.deviceId) != null) {
            NetApi.rmBleCmdResultListener(device.deviceId.toString(), bleListenerWarmAndCold)
        }
    }

    /**
     * Picks the plain icon at whichever end the level has reached and the triangle icon otherwise,
     * checked separately for the reduce and increase buttons.
     */
    fun setButton() {
        if (num == 0) {
            ivBleWarmAndColdReduce?.setImageDrawable(resources.getDrawable(R.mipmap.reduce))
        }
        if (num > 0) {
            ivBleWarmAndColdReduce?.setImageDrawable(resources.getDrawable(R.mipmap.triangle_reduce))
        }

        if (num == 100) {
            ivBleWarmAndColdIncrease?.setImageDrawable(resources.getDrawable(R.mipmap.increase))
        }
        if (num < 100) {
            ivBleWarmAndColdIncrease?.setImageDrawable(resources.getDrawable(R.mipmap.triangle_increase))
        }
    }

    // The type argument is not used; every packet is sent with the message defaults
    private fun sendDataToBle(device: SingleBleDevice, bleData: String?, type: Int = 2) {
        // A null command produces no packet.
        if (bleData != null) {
            val reqCmdToBlePkg = device.reqCmdToBlePkg(bleData)
            NetApi.bleSender?.sendMessage(BleLockMessage(reqCmdToBlePkg, device.bleDevice))
        }
    }

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; it turns on throttled sends and
     * makes device replies be ignored so they do not move the bar under the finger.
     */
    private var progressIsActivity = false
    /**
     * Current level on the 0–100 scale; the device stores ten times this value in property "3".
     */
    private var num = 0
    /**
     * Starting near zero means the first drag change is sent at once, since far more than 200 ms
     * have passed.
     */
    private var lastSendCmdTime: Long = 1
    //     温暖度-蓝牙数据监听
    val bleListenerWarmAndCold: (cmdType: Int, result: BleCmdResult, device: Device) -> Unit =
        bleListenerWarmAndCold@{ cmdType, result, _ ->
            if (cmdType == 2 || cmdType == 10) {
                // Replies that arrive during a drag are dropped instead of overriding the user's
                // position.
                if (progressIsActivity) {
                    return@bleListenerWarmAndCold
                }
                val r = result as BleCmd2Or3Or10Result
                val temp = r.propertys
                val propertys = r.propertys
                // Example: "1000" gives 100.0 and level 100, while "5" gives 0.5, which toInt
                // truncates to 0 and the clamp below raises to 1.
                propertys?.get("3")?.toString()?.let { value ->
                    var l = value.toDouble() / 10
                    // The listener runs on the BLE thread, so num and the view are set on Main.
                    viewScope.launch(Dispatchers.Main) {
                        num = l.toInt()
                        if (num > 100) {
                            num = 100
                        }
                        if (num <= 0) {
                            num = 1
                        }
                        sbBleBrightnessSeebar?.progress = num
                        textBleWarmAndCold?.text = num.toString()
                    }
                }
            }
        }


}
