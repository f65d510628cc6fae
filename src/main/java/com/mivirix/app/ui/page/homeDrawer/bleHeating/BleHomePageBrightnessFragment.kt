/*
 * Shows and sets the brightness of a BLE heating device or device group as a level on a seek bar
 * with minus and plus buttons. The device comes from the constructor, or is looked up again in
 * onLazyLoad by the "deviceId" saved in instance state. For a group, the level is read from the
 * repository's stored "4" property. For a single BLE device, a query is sent and the reply arrives
 * through bleListenerBrightness. Every user change ends in sendMessageToDevice, which sends a
 * property-set command and, for groups, writes the new value back to the repository. num holds the
 * level shared by the buttons, the listener and setButton.
 */
package com.mivirix.app.ui.page.homeDrawer.bleHeating

import android.os.Bundle
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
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

@LayoutId(R.layout.fragment_ble_home_page_brightness)
class BleHomePageBrightnessFragment :BaseVmFragment {

    constructor() : super()
    /**
     * The no-argument constructor is what the framework uses when it recreates the fragment; in
     * that case device stays unset until onLazyLoad restores it from saved state.
     */
    constructor(device: Device) : super() {
        this.device = device
    }

    @BindView(R.id.ble_text)
    lateinit var bletext: TextView

    @BindView(R.id.iv_ble_brightness_reduce)//亮度减少按钮
    lateinit var ivBleBrightnessReduce: ImageView

    @BindView(R.id.iv_ble_brightness_increase)//亮度增加按钮
    lateinit var ivBleBrightnessIncrease: ImageView

    @BindView(R.id.sb_ble_seebar)//进度条
    lateinit var bleSeekBar: SeekBar

    /**
     * onSaveInstanceState, onLazyLoad and onPause check ::device.isInitialized before reading it.
     */
    private lateinit var device: Device
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; while true,
     * onProgressChanged may send commands and device replies are ignored.
     */
    var progressIsActivity=false
    var num=1

    // Time of the last command sent while dragging, used to throttle to one per 200 ms
    private var lastSendCmdTime: Long = 1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If device was never restored, the id from the earlier saved state is carried forward so
        // a second save does not lose it.
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else getInstanceState()?.getString("deviceId"))
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        getInstanceState()?.let {
            val dv = DeviceManage.findDeviceById(it.getString("deviceId"))
            if (dv != null) {
                device = dv
            }
        }
        // Neither the constructor nor saved state gave a device, so no views or listeners are
        // wired up.
        if (!::device.isInitialized) return


        device.let {
            if (it is BleGroupDevice) {
                val data = Repository.getGlobalRepository().getGroupDeviceProperty(device.deviceId.toString())
                val brightness = data.getString("4")
                if (brightness != null) {
                    // The stored value is the level times ten, and integer division turns "55"
                    // into 5.
                    val result = brightness.toInt() / 10
                    num = result
                    bleSeekBar.progress = num
                    bletext.text = num.toString()
                }
            } else {
                val brightness = DeviceManage.findDeviceById(device.deviceId)
                if (brightness != null) {
                 when (brightness.deviceNetType) {
                  DeviceNetType.BLE->{
                      // The result listener is tied to the lifecycle and is only registered for
                      // devices whose net type is BLE.
                      NetApi.addBleCmdResultListener(lifecycle,device.deviceId.toString(),bleListenerBrightness)
                  }else->{}
             }
            }
                //查询属性
                if (device is SingleBleDevice) {
                    val sender = NetApi.getBleSender()
                    // Asks the device for attribute 0 with message type 2; bleListenerBrightness
                    // only reacts to result types 2 and 10.
                    sender?.sendMessage(
                        BleLockMessage(
                            (device as SingleBleDevice).reqCmdToBlePkg(
                                (device as SingleBleDevice).getBleToDeviceSearchDeviceInfoCmd2(
                                    "{\"attr\":[0]}"
                                )
                            ), (device as SingleBleDevice).bleDevice, 2
                        )
                    )
                }
            }
            setButton()

            bleSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    bletext.text = progress.toString()
                    // Throttles sends to one per 200 ms: if the last send was at 1000 ms, a change
                    // at 1150 only updates the text, while a change at 1200 sends.
                    if (progressIsActivity && System.currentTimeMillis() - lastSendCmdTime >= 200) {
                        sendMessageToDevice(seekBar,progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    progressIsActivity = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    progressIsActivity = false
                    // Sent unconditionally, so the final position is never lost to the throttle.
                    sendMessageToDevice(seekBar,seekBar.progress)
                }
            })

        }
    }

    private fun sendMessageToDevice(seekBar: SeekBar?, progress: Int) {
        lastSendCmdTime = System.currentTimeMillis()
        // A progress of 0 becomes 1, so the device receives at least 10 for "4".
        num = if (progress <= 0) { 1  }else{progress}
        bletext.text = num.toString()
        val attr = listOf(1, 2, 4)
        val body = JSONObject()
        body["attr"] = attr
        // Attributes "1" and "2" are always sent as 255 and 0, and "4" is the level times ten; for
        // example, 37 is sent as 370.
        body["data"] = JSONObject().apply {
            this["1"] = 255
            this["2"] = 0
            this["4"] = num * 10
        }
        val cmd = body.toString()
        if (this.device is BleGroupDevice) {
            val groupDevices = (device as BleGroupDevice).groupDevices
            groupDevices?.forEach {
                if (it is SingleBleDevice) {
                    // Each member gets its own set-property package; members that are not
                    // SingleBleDevice are skipped.
                    sendDataToBle(it,it.getBleToDeviceSetDevicePropertyCmd3(cmd))
                }
            }
            val repository = Repository.getGlobalRepository()
            val data =
                repository.getGroupDeviceProperty(this.device.deviceId!!)
            // Stores the same times-ten value that onLazyLoad divides back down.
            data["4"] = num*10
            repository.setGroupDeviceProperty(this.device.deviceId.toString(), data)
        } else {
            if (device is SingleBleDevice) {
                val sender = NetApi.getBleSender()
                sender?.sendMessage(
                    BleLockMessage(
                        (device as SingleBleDevice).reqCmdToBlePkg(
                            (device as SingleBleDevice).getBleToDeviceSetDevicePropertyCmd3(cmd)
                        ), (device as SingleBleDevice).bleDevice, 3
                    )
                )
            }

        }
        setButton()
    }
   @PreventQuickOnClick(R.id.iv_ble_brightness_reduce)
    fun reduceOnClick(){

       // The lower bound of 1 matches the clamp in sendMessageToDevice.
       if(num<=1){
           return

       }
       num--
       setButton()
       bletext.text = num.toString()
       // Setting progress fires onProgressChanged, but that does not send because no drag is
       // active, so the explicit send below is the only one.
       bleSeekBar.progress=num
       sendMessageToDevice(bleSeekBar,bleSeekBar.progress)

    }
    @PreventQuickOnClick(R.id.iv_ble_brightness_increase)
    fun increaseOnClick(){

        if(num>=100){
            return
        }
        num++
        setButton()
        bletext.text = num.toString()
        bleSeekBar.progress=num
        sendMessageToDevice(bleSeekBar,bleSeekBar.progress)

    }
    /**
     * Device replies are ignored during a drag so they do not move the thumb under the user's
     * finger.
     */
    val bleListenerBrightness = { result2or3: Int, resultData: BleCmdResult, device: Device ->

        if ((result2or3==2||result2or3==10)&&!progressIsActivity){
            (resultData as BleCmd2Or3Or10Result).let {
                it.propertys
                val propertys1=it.propertys


                val result=propertys1?.get("4")?.toString()


                if (result != null) {

                    // The reported value is the level times ten: "370" gives 37.0 and so level 37,
                    // while "5" gives 0.5, which passes the check below and truncates to level 0.
                    var from = result.toDouble() / 10

                    if (from <= 0) {
                        from = 1.0

                    }
                    val level = from.toInt()

                    // Setting progress here fires onProgressChanged, but nothing is sent because
                    // progressIsActivity is false outside a drag. The listener runs on the BLE
                    // thread, so num and the view are set on Main.
                    viewScope.launch(Dispatchers.Main) {
                        num=level
                        // Keeps num within 1 to 100; in the "5" case, num ends up as 1.
                        if(num>100){
                            num=100

                        }
                        if(num<=0){
                            num=1
                        }
                        bleSeekBar.progress=level

                        bletext.text=num.toString()
                    }
                }

            }

        }

    }
    override fun onPause() {
        super.onPause()
        if (!::device.isInitialized) return
        DeviceManage.findDeviceById(device.deviceId) ?.let {

            // Unregisters the listener added in onLazyLoad, but only while DeviceManage still
            // knows the device.
            NetApi.rmBleCmdResultListener(device.deviceId.toString(),bleListenerBrightness)

        }
    }
    /**
     * The minus icon switches to its plain variant at 1 and the plus icon at 100; for a num
     * outside 1 to 100, one of the icons is left unchanged.
     */
    fun setButton(){
        if(num==1){
            ivBleBrightnessReduce.setImageDrawable(getResources().getDrawable(R.mipmap.reduce))
        }
        if(num >1){
            ivBleBrightnessReduce.setImageDrawable(getResources().getDrawable(R.mipmap.triangle_reduce))
        }
        if(num==100){
            ivBleBrightnessIncrease.setImageDrawable(getResources().getDrawable(R.mipmap.increase))
        }
        if(num<100){
            ivBleBrightnessIncrease.setImageDrawable(getResources().getDrawable(R.mipmap.triangle_increase))
        }
    }
    private fun sendDataToBle(device: SingleBleDevice, bleData: String?, type: Int = 2) {
        // A null bleData returns without sending anything.
        val pkgs = device.reqCmdToBlePkg(bleData ?: return)
        NetApi.getBleSender()?.sendMessage(BleLockMessage(pkgs, device.bleDevice))
    }
}
