/*
 * Shows a colour picker for a BLE light, either one device or a group, and keeps it in step with
 * the device's hue, saturation and value properties. On lazy load the device is recovered by id if
 * needed. The picker is then seeded from the cached group properties or, for a single device, from
 * the reply to a query command caught by bleListenerColour. User drags arrive in onColorChanged,
 * are throttled, converted to HSV by toRGB and sent as a property-set command.
 * isupdateCurrentColor is reset to -1 before seeding so the picker's own callback is not sent
 * back, and the result listener is removed in onPause.
 */
package com.mivirix.app.ui.page.homeDrawer.bleHeating

import android.graphics.Color
import android.os.Bundle
import android.view.View

import app.oupespower.app.R

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.BleGroupDevice
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.page.homeDrawer.colorView.ColorGradientView
import com.mivirix.app.ui.page.homeDrawer.colorView.OnColorChangedListener
import com.mivirix.app.ui.page.homeDrawer.colorView.Utils
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_ble_home_page_color)
class BleHomePageColorFragment() : BaseVmFragment(),
    OnColorChangedListener {
    /**
     * Set true once the first picked colour is sent, and never cleared in this class, so from then
     * on device reports stop moving the picker for this fragment instance.
     */
    var isbooble:Boolean = false
    @BindView(R.id.ble_color_picker_panel)
    lateinit var uiBleColorGradientView: ColorGradientView

    /**
     * Time in ms of the last sent colour; onColorChanged drops, rather than queues, any change
     * less than 200 ms after it.
     */
    private var lastSendCmdTime:Long = 0

    /**
     * Receives BLE command results for this device; only types 2 and 10 are read, and a report
     * missing property 4, 5 or 6 leaves the picker unchanged.
     */
    val bleListenerColour: (type:Int, result: BleCmdResult, device: Device) -> Unit = { type, result, device ->
        when (type) {
            2,10->{
                result as BleCmd2Or3Or10Result
                val properties = result.propertys
                val HSl = properties?.get("4")?.toString()
                val Hue = properties?.get("5")?.toString()
                val Light = properties?.get("6")?.toString()
                val Switch = "${properties?.get("1")}"
                if (HSl != null && Hue != null && Light != null) {
                    // Property "5" is hue in degrees, and "6" and "4" are saturation and value on
                    // a 0 to 1000 scale; e.g. 4=500, 5=120, 6=1000 gives HSV [120, 1.0, 0.5], a
                    // half-bright pure green.
                    val hsv = floatArrayOf(Hue.toFloat(),Light.toFloat() / 1000f,HSl.toFloat() / 1000f)
                    val color = Color.HSVToColor(hsv)

                    val hexcolor: String = Utils.toHexString(color, false).uppercase(
                        Locale.PRC
                    )
                    // Once the user has picked a colour, device reports no longer move the picker,
                    // so a stale reply cannot override the user's choice. The listener runs on
                    // the BLE thread, so the view update is posted to Main.
                    if(!isbooble){
                        viewScope.launch(Dispatchers.Main) { setInitColor(color) }

                    }

                }
            }
        }


    }
    /**
     * Gate for onColorChanged: at -1 the next callback is swallowed and only raises it to 0, after
     * which callbacks are sent.
     */
    private var isupdateCurrentColor: Int = -1

    private lateinit var device: Device

    /**
     * Android recreates fragments through the no-argument constructor, so device stays
     * uninitialised then and is recovered from the saved id in onLazyLoad.
     */
    constructor(device:Device):this(){
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // When device was never set, the id from the previous saved state is passed on, so it
        // survives several save cycles before a lazy load.
        outState.putString("deviceId", if (::device.isInitialized) device.getDeviceId() else getInstanceState()?.getString("deviceId"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let { device ->
                this.device = device
            }
        }
        // Without a device no listener is attached and nothing is sent.
        if (!::device.isInitialized) return
        isupdateCurrentColor = -1
        uiBleColorGradientView.setOnColorChangedListener(this)
        // Groups are seeded from the repository cache, which toRGB writes after each send; no
        // query is sent to a group here.
        if (device is BleGroupDevice) {
            Repository.globalRepository.getGroupDeviceProperty(device.getDeviceId().toString()).let {
                val HSl = it.getString("4")
                val Hue = it.getString("5")
                val Light = it.getString("6")
                if (Hue != null && Light != null && HSl != null) {
                    val color = Color.HSVToColor(floatArrayOf(
                        Hue.toFloat(),Light.toFloat() / 1000f,HSl.toFloat() / 1000f
                    ))

                    val hexcolor: String = Utils.toHexString(color, false).uppercase(
                        Locale.PRC
                    )
                    setInitColor(color)
                }
            }
        } else {

            // The result listener is bound to lifecycle, only registered for BLE-type devices, and
            // added before the query below so its reply can reach bleListenerColour.
            DeviceManage.findDeviceById(device.getDeviceId())?.let {
                when (it.getDeviceNetType()) {
                    DeviceNetType.BLE -> {
                        NetApi.addBleCmdResultListener(
                            lifecycle,
                            device.getDeviceId().toString(),
                            bleListenerColour
                        )
                    }
                    else -> {}
                }
            }



            // Sends a type 2 query with the JSON {"attr":[0]}; a type 2 or 10 reply then seeds the
            // picker through bleListenerColour.
            if (device is SingleBleDevice) {
                NetApi.getBleSender()?.sendMessage(
                    BleLockMessage(
                        device.reqCmdToBlePkg(
                            (device as SingleBleDevice).getBleToDeviceSearchDeviceInfoCmd2(
                                "{\"attr\":[0]}"
                            )
                        ), (device as SingleBleDevice).bleDevice, 2
                    )
                )
            }
        }


    }

    fun setInitColor(i_rgb:Int){
        // The picker is given Utils.reverseColor of the colour, not the colour itself.
        uiBleColorGradientView.color = Utils.reverseColor(i_rgb)
    }

    override fun onPause() {
        super.onPause()
        // Resetting here makes the first callback after the next lazy load's seeding be swallowed
        // too.
        isupdateCurrentColor = -1
        if (!::device.isInitialized) return
        DeviceManage.findDeviceById(device.getDeviceId())?.let {
            NetApi.rmBleCmdResultListener(device.getDeviceId().toString(), bleListenerColour)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isupdateCurrentColor = -1
    }

    private fun updateCurrentColor(color: Int) {


        // Stamped before sending, so the 200 ms throttle in onColorChanged counts from the start
        // of this send.
        lastSendCmdTime = System.currentTimeMillis()
        val c_rgb: String = Utils.toHexString(color, false).uppercase(
            Locale.PRC
        )

        isbooble = true
        toRGB("#$c_rgb")
    }
    public fun getIsupdateCurrentColor():Int {
      return isupdateCurrentColor
    }

    public fun setIsupdateCurrentColor(isupdateCurrentColor:Int ) {
        this.isupdateCurrentColor = isupdateCurrentColor
    }

    /**
     * Example: after lazy load the counter is -1, so the first callback, such as one caused by
     * seeding, only raises it to 0; a later drag is sent if more than 200 ms passed since the
     * previous send, otherwise dropped.
     */
    override fun onColorChanged(color: Int) {
        if (isupdateCurrentColor>=0) {

                if (System.currentTimeMillis() - lastSendCmdTime > 200) {
                    updateCurrentColor(color)
                }
        }else{
            isupdateCurrentColor++
        }
    }

    fun toRGB(hex: String) {
        // The masks take the low three bytes as red, green and blue; e.g. #FF8000 gives r=255,
        // g=128, b=0.
        val r_int = hex.replace("#","").toInt(16)
        val r = (r_int and 0xFF0000) shr 16
        val g  = (r_int and 0xFF00) shr 8
        val b = (r_int and 0xFF)
        val r_hsv = floatArrayOf(0f,0f,0f)
        Color.RGBToHSV(r,g,b,r_hsv)

        // Sets attributes 1, 2, 4, 5 and 6: "1" fixed at 255, "2" at 0, and the colour scaled as
        // bleListenerColour reads it. For #FF0000, RGBToHSV gives [0, 1, 1], so 4=1000, 5=0,
        // 6=1000; hue is truncated to whole degrees.
        val attr = listOf(1,2,4,5,6)
        val command = JSONObject()
        command["attr"] = attr
        val propertys = JSONObject()
        propertys["1"] = 0xff
        propertys["2"]= 0x00
        propertys["4"]= (r_hsv[2] * 1000).toInt()//0 - 1000
        propertys["5"]= r_hsv[0].toInt()
        propertys["6"]= (r_hsv[1] * 1000).toInt()

        command["data"] = propertys

        val command_data = command.toString()


        // Each single BLE member gets its own set command. The cached group property is read and
        // written back inside the loop, so it is rewritten once per member with the same values;
        // with no members there is neither a send nor a cache update.
        if (device is BleGroupDevice) {
            (device as BleGroupDevice).groupDevices?.forEach {
                if(it is SingleBleDevice){
                    sendDataToBle(it,it.getBleToDeviceSetDevicePropertyCmd3(command_data))
                }

                Repository.globalRepository.getGroupDeviceProperty(device.getDeviceId()!!)
                    .let {
                        it["4"] =  (r_hsv[2] * 1000).toInt()          //value
                        it["5"] = r_hsv[0].toInt()               //hue
                        it["6"] = (r_hsv[1] * 1000).toInt()       //saturation
                        Repository.globalRepository.setGroupDeviceProperty(
                            device.getDeviceId().toString(),
                            it
                        )
                    }

            }

        } else {
            // A single device is sent a BleLockMessage of type 3, while group members go through
            // sendDataToBle without a type argument.
            if (device is SingleBleDevice) {
                NetApi.getBleSender()?.sendMessage(
                    BleLockMessage(
                        device.reqCmdToBlePkg(
                            (device as SingleBleDevice).getBleToDeviceSetDevicePropertyCmd3(
                               command_data
                            )
                        ), (device as SingleBleDevice).bleDevice, 3
                    )
                )
            }
        }
    }
    /**
     * Packs bleData with the member's reqCmdToBlePkg and sends it; a null command, or no BLE
     * sender, sends nothing.
     */
    private fun sendDataToBle(device: SingleBleDevice, bleData: String?, type:Int=2) {

        bleData?.let {
            val cmd = device.reqCmdToBlePkg(it)
            NetApi.getBleSender()?.sendMessage(BleLockMessage(cmd, device.bleDevice))
        }
    }
}
