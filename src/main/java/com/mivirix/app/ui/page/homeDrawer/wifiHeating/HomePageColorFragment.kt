/*
 * Lets the user pick a colour for a WiFi device or a device group on a gradient panel and sends it
 * to the hardware as HSV properties. onLazyLoad resolves the device. For a group it shows the HSV
 * values cached in Repository. For any other device it registers reply listeners and sends a cmd 2
 * query, and replies are drawn on the panel through setInitColor. Panel changes flow through
 * onColorChanged, updateCurrentColor and toRGB, which sends a cmd 3 property set over both the
 * server sender and the local WiFi sender. The shared isupdateCurrentColor counter and
 * lastSendTime decide which panel callbacks are actually sent.
 */
package com.mivirix.app.ui.page.homeDrawer.wifiHeating

import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.WifiGroupDevice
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
import com.mivirix.net.api.abs.sendMessage
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_home_page_color)
class HomePageColorFragment : BaseVmFragment, OnColorChangedListener {

    constructor() : super()

    /**
     * Used for a fresh instance; the device is set before any lifecycle callback, so onLazyLoad
     * can use it directly.
     */
    constructor(device: Device) : super() {
        this.device = device
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved. If device is not set yet, the previously saved id is kept.
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else getInstanceState()?.getString("deviceId"))
    }

    /**
     * Set by the constructor or by the id lookup in onLazyLoad; every method that reads it either
     * checks isInitialized or is reached only after that check succeeded.
     */
    private lateinit var device: Device

    @BindView(R.id.color_picker_panel)
    lateinit var uiColorGradientView:ColorGradientView

    /**
     * Time of the last send in milliseconds; starting at 0 means the first eligible colour change
     * always passes the 200 ms window.
     */
    private var lastSendTime: Long = 0L

    override fun onLazyLoad() {
        super.onLazyLoad()
        // Starting at 0 means the first panel change after loading is sent, unless setInitColor
        // below resets the counter to -1.
        isupdateCurrentColor = 0
        val instanceState = getInstanceState()
        // After recreation the no-arg constructor leaves device unset, so it is looked up again by
        // the id saved in onSaveInstanceState. If the lookup fails, the constructor value is kept,
        // and without one nothing is loaded.
        val findDeviceById = instanceState?.run {
            DeviceManage.findDeviceById(getString("deviceId"))
        }
        findDeviceById?.run {
            device = this
        }
        if (!::device.isInitialized) return
        // Attached only after device is known to be set, which is what lets toRGB use device
        // without checking it.
        uiColorGradientView.setOnColorChangedListener(this)
        if (device is WifiGroupDevice) {
            val repository = Repository.globalRepository
            val property = repository.getGroupDeviceProperty("${device.deviceId}")

            // Key 4 is used as HSV value, 5 as hue in degrees and 6 as saturation, with 4 and 6
            // stored as thousandths; these are the same keys toRGB writes back for groups.
            val brightValue = property.getString("4")
            val hueValue = property.getString("5")
            val satValue = property.getString("6")


            // If any of the three keys is missing, the panel keeps whatever colour it already
            // shows.
            if (brightValue != null && hueValue != null && satValue != null) {
                // Example: "4"="500", "5"="120", "6"="1000" gives hsv [120, 1.0, 0.5], a
                // half-bright pure green.
                val hsv = floatArrayOf(hueValue.toFloat(), satValue.toFloat() / 1000f, brightValue.toFloat() / 1000f)
                val colorInt = Color.HSVToColor(hsv)
                val toHexString =
                    Utils.toHexString(colorInt, false).uppercase(Locale.PRC)


                // The default true resets the counter to -1, so the callback triggered by this
                // programmatic set is not sent back to the group.
                setInitColor(colorInt)

            }

        } else {
            // Listeners are registered only for WIFI and WIFI_BLE net types; an id that
            // DeviceManage cannot find registers nothing, but the query below is still sent.
            val findDeviceById = DeviceManage.findDeviceById(device.deviceId)
            findDeviceById?.run {
                when (deviceNetType) {
                    DeviceNetType.WIFI,
                    DeviceNetType.WIFI_BLE,
                    -> {
                        NetApi.addServerSendMessageToClientListener(
                            lifecycle,
                            "${device.deviceId}",
                            serverColorListener
                        )
                        NetApi.addWifiDeviceSendMessageToClientListener(
                            lifecycle,
                            "${device.deviceId}",
                            wifiColorListener
                        )
                    }
                    else -> {}
                }
            }

            // Produces {"attr":[0]}, which is sent with cmd 2. Colour data in the replies is
            // picked up by the two listeners registered above.
            val list = listOf(0)
            val property = JSONObject().apply {
                put("attr", list)
            }.toString()

            when (device) {
                is SingleWifiDevice -> {
                    val singleDevice = device as SingleWifiDevice
                    // Each sender is nullable, so a missing server or local sender silently skips
                    // that path while the other is still tried.
                    NetApi.netTcpSender?.sendMessage(
                        singleDevice.getToServerPublish(2, property),
                        singleDevice.serverTcpIpAddress,
                        singleDevice.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        singleDevice.getWifiToDeviceSearchDeviceInfoCmd2(property),
                        singleDevice.localhostTcpIpAddress,
                        singleDevice.localhostTcpPort,
                    )
                }
            }
            // A separate when from the one above, so each device type matched here also gets the
            // same cmd 2 query on both paths.
            when (device) {
                is WifiBleDevice -> {
                    val wifiDeviceGroupDev = device as WifiBleDevice
                    NetApi.netTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getToServerPublish(2, property),
                        wifiDeviceGroupDev.serverTcpIpAddress,
                        wifiDeviceGroupDev.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getWifiToDeviceSearchDeviceInfoCmd2(property),
                        wifiDeviceGroupDev.localhostTcpIpAddress,
                        wifiDeviceGroupDev.localhostTcpPort,
                    )
                }

            }
        }
    }

    /**
     * Gate for sending: -1 swallows the next panel callback and then becomes 0, and 0 or more lets
     * callbacks through subject to the 200 ms throttle.
     */
    var isupdateCurrentColor = -1

    private fun updateCurrentColor(colorInt: Int) {
        val msg = Utils.toHexString(colorInt, false)

        // Recorded before sending, so the throttle window in onColorChanged is measured from this
        // send.
        lastSendTime = System.currentTimeMillis()
        val color = "#${msg.uppercase(Locale.PRC)}"
        toRGB(color)
    }

    fun setInitColor(initColor: Int, isCallbackColorChanged: Boolean = true) {
        // With false the counter is left alone, so a device-reported colour neither consumes a
        // pending skip nor creates one.
        if (isCallbackColorChanged) isupdateCurrentColor = -1
        this.uiColorGradientView.setColor(Utils.reverseColor(initColor), true, isCallbackColorChanged)
    }

    override fun onColorChanged(color: Int) {
        if (isupdateCurrentColor >= 0) {
            // Changes inside the window are dropped, not queued. Example: after a send at t=0, a
            // callback at 150 ms is ignored and one at 250 ms is sent.
            if ((System.currentTimeMillis() - lastSendTime) > 200) {
                updateCurrentColor(color)
            }
        } else { // the first callback after a reset is not sent to the device
            isupdateCurrentColor++
        }
    }

    val wifiColorListener: (JSONObject, Device) -> Unit = { params, dev ->
        val cmd = params.getIntValue("cmd")
        when (cmd) {
            // Only cmd 2 messages are read, using msg.data keys 4, 5 and 6 with the same scaling
            // as the repository values in onLazyLoad; any other cmd is ignored.
            2 -> {
                val msg = params.getJSONObject("msg")
                msg?.run {
                    val d1 = getJSONObject("data")
                    d1?.run {
                        val v4 = getString("4")
                        val v5 = getString("5")
                        val v6 = getString("6")

                        val hsv = floatArrayOf(v5.toFloat(), v6.toFloat() / 1000f, v4.toFloat() / 1000f)
                        val toHexString =
                            Utils.toHexString(Color.HSVToColor(hsv), false).uppercase(Locale.PRC)


                        // Passing false keeps a colour reported by the device from firing
                        // onColorChanged and being sent straight back. The listener runs on the
                        // TCP reader thread, so the view update is posted to Main.
                        viewScope.launch(Dispatchers.Main) { setInitColor(Color.HSVToColor(hsv), false) }
                    }
                }
            }
        }
    }

    /**
     * Same decoding as wifiColorListener, but here the JSON arrives as a string under "message"; a
     * map without that key is ignored.
     */
    val serverColorListener: (Map<String, String>, Device) -> Unit = { params, dev ->
        params["message"]?.run {
            val parseObject = JSONObject.parseObject(this)
            val cmd = parseObject.getIntValue("cmd")
            when (cmd) {
                2 -> {
                    val msg = parseObject.getJSONObject("msg")
                    msg?.run {
                        val d1 = getJSONObject("data")
                        d1?.run {
                            val v4 = getString("4")
                            val v5 = getString("5")
                            val v6 = getString("6")

                            val hsv =
                                floatArrayOf(v5.toFloat(), v6.toFloat() / 1000f, v4.toFloat() / 1000f)
                            val toHexString =
                                Utils.toHexString(Color.HSVToColor(hsv), false).uppercase(Locale.PRC)


                            viewScope.launch(Dispatchers.Main) { setInitColor(Color.HSVToColor(hsv), false) }

                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        if (!::device.isInitialized) return
        // The listeners are removed only while DeviceManage still resolves the id; they are the
        // same function objects that onLazyLoad registered.
        DeviceManage.findDeviceById(device.deviceId)?.run {

            NetApi.rmWifiDeviceSendMessageToClientListener(
                "${device.deviceId}",
                wifiColorListener
            )
            NetApi.rmServerSendMessageToClientListener(
                "${device.deviceId}",
                serverColorListener
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Makes the first panel callback after the view is recreated be swallowed unless
        // onLazyLoad sets the counter back to 0 first.
        isupdateCurrentColor = -1
    }

    /**
     * Parses "#RRGGBB", converts it to HSV and sends it as device properties. For a group it also
     * caches the values so the next onLazyLoad can restore them.
     */
    fun toRGB(hex: String) {

        // The masks take red, green and blue from the low 24 bits. Example: "#FF8000" gives r=255,
        // g=128, b=0.
        val colorValue = hex.replace("#", "").toInt(16)
        val r = (colorValue and 0xff0000) shr 16
        val g = (colorValue and 0x00ff00) shr 8
        val b = (colorValue and 0x0000ff)


        val view = floatArrayOf(0f, 0f, 0f)
        // Fills view with hue 0..360, saturation 0..1 and value 0..1. For #FF8000 this is about
        // [30.1, 1.0, 1.0].
        Color.RGBToHSV(r, g, b, view)

        // Besides the colour keys, the message always carries key 1 as 255 and key 2 as 0.
        val list = listOf(1, 2, 4, 5, 6)
        val property = JSONObject().apply {
            put("attr", list)
            val data = JSONObject()
            data.put("1", 255)
            data.put("2", 0)
            // Value and saturation are sent as thousandths and hue as whole degrees, all truncated
            // by toInt. For #FF8000, 4=1000, 5=30 and 6=1000.
            data.put("4", (view[2] * 1000).toInt())
            data.put("5", (view[0]).toInt())
            data.put("6", (view[1] * 1000).toInt())
            put("data", data)
        }.toString()

        // A group sends nothing itself. The message goes to each member that is a WifiBleDevice or
        // SingleWifiDevice, and other members are skipped.
        if (device is WifiGroupDevice) {
            val groupDevice = device as WifiGroupDevice
            val groupDevices = groupDevice.groupDevices
            groupDevices?.forEach {
                if (it is WifiBleDevice) {
                    val wifiDeviceGroupDev = it
                    NetApi.netTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getToServerPublish(3, property),
                        wifiDeviceGroupDev.serverTcpIpAddress,
                        wifiDeviceGroupDev.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getWifiToDeviceSetDevicePropertyCmd3(property),
                        wifiDeviceGroupDev.localhostTcpIpAddress,
                        wifiDeviceGroupDev.localhostTcpPort,
                    )
                }else if (it is SingleWifiDevice) {
                    val singleDevice = it
                    NetApi.netTcpSender?.sendMessage(
                        singleDevice.getToServerPublish(3, property),
                        singleDevice.serverTcpIpAddress,
                        singleDevice.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        singleDevice.getWifiToDeviceSetDevicePropertyCmd3(property),
                        singleDevice.localhostTcpIpAddress,
                        singleDevice.localhostTcpPort,
                    )
                }
            }

            // Writes the same keys that onLazyLoad reads, so reopening the page for this group
            // starts from the last colour sent.
            val globalRepository = Repository.globalRepository
            val deviceProperty = globalRepository.getGroupDeviceProperty(device.deviceId!!)
            deviceProperty.put("4",(view[2] * 1000).toInt())
            deviceProperty.put("5",(view[0]).toInt())
            deviceProperty.put("6",(view[1] * 1000).toInt())
            globalRepository.setGroupDeviceProperty("${device.deviceId}", deviceProperty)

        } else {

            // Handles a non-group device the same way as the cmd 2 query in onLazyLoad, but with
            // cmd 3 and the full property payload.
            when (device) {
                is SingleWifiDevice -> {
                    val singleDevice = device as SingleWifiDevice
                    NetApi.netTcpSender?.sendMessage(
                        singleDevice.getToServerPublish(3, property),
                        singleDevice.serverTcpIpAddress,
                        singleDevice.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        singleDevice.getWifiToDeviceSetDevicePropertyCmd3(property),
                        singleDevice.localhostTcpIpAddress,
                        singleDevice.localhostTcpPort,
                    )
                }
            }
            when (device) {
                is WifiBleDevice -> {
                    val wifiDeviceGroupDev = device as WifiBleDevice
                    NetApi.netTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getToServerPublish(3, property),
                        wifiDeviceGroupDev.serverTcpIpAddress,
                        wifiDeviceGroupDev.port,
                    )
                    NetApi.wifiTcpSender?.sendMessage(
                        wifiDeviceGroupDev.getWifiToDeviceSetDevicePropertyCmd3(property),
                        wifiDeviceGroupDev.localhostTcpIpAddress,
                        wifiDeviceGroupDev.localhostTcpPort,
                    )
                }

            }
        }

    }
}
