/*
 * Shows one device's id, firmware version and signal strength, and offers a firmware upgrade when
 * the server reports a newer version. The device comes from the constructor or, after recreation,
 * from the id saved in the state bundle. onViewCreated fills the static fields, registers the
 * server message listener and calls getRssi. Each onResume fetches the latest firmware info,
 * compares version codes and sets compareVersions, which gates the upgrade tap. Signal strength
 * arrives by one of three routes: a LAN UDP cache read, a server reply handled by
 * serverSendMeesageGetRssi, or a BLE callback.
 */
package com.mivirix.app.ui.page.device

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.app.ui.cview.RadiusButton
import com.mivirix.app.ui.page.device.ble.BleUpdateFragment
import com.mivirix.app.ui.page.device.wifi.WifiUpdateFragment
import com.mivirix.common.utils.ClipboardUtils
import com.mivirix.net.api.NetApi
import com.mivirix.net.api.abs.sendMessage
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_device_information)
class DeviceInformationFragment() : BaseVmFragment() {

    /**
     * Set only by the secondary constructor. When the system recreates the fragment through the
     * no-arg constructor it stays unset until onViewCreated restores it by id.
     */
    private lateinit var device: Device

    constructor(device: Device) : this() {
        this.device = device
    }

    @BindView(R.id.tv_device_id)
    lateinit var tvDeviceId: TextView
    @BindView(R.id.tv_firmware_version)
    lateinit var tvFirmwareVersion: TextView
    @BindView(R.id.tv_firmware_upgrade_prompt)
    lateinit var tvFirmwareUpgradePrompt: RadiusButton
    @BindView(R.id.tv_updated_version)
    lateinit var tv_updated_version: TextView
    @BindView(R.id.tv_signal_strength)
    lateinit var tvSignalStrength: TextView
    @BindView(R.id.cl_version)
    lateinit var uiVersion: ConstraintLayout
    @BindView(R.id.cl_content)
    lateinit var uiContent: ConstraintLayout
    @BindView(R.id.tv_content)
    lateinit var tvContent: TextView

    /**
     * Written by the firmware check in onResume and read by onClickFirmwareVersion. It stays false
     * until a fetched server version is found to be newer.
     */
    var compareVersions: Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the device was never restored, the id from the earlier saved state is written again,
        // so a second save does not drop it.
        outState.putString("deviceId", if (::device.isInitialized) device.deviceId else instanceState?.getString("deviceId"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restore the device after the fragment was recreated
        instanceState?.let {
            val out = DeviceManage.findDeviceById(it.getString("deviceId"))
            if (out != null) {
                device = out
            }
        }
        // A saved id that no known device has leaves no device to show, so the page closes.
        if (!::device.isInitialized) {
            activity?.finish()
            return
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_text1030), null)
        // Tied to the fragment lifecycle. Server replies to the request sent in getRssi arrive
        // through serverSendMeesageGetRssi.
        NetApi.addServerSendMessageToClientListener2(lifecycle,serverSendMeesageGetRssi)
        tvDeviceId.text = device.deviceId
        tvFirmwareVersion.text = device.firmwareVersion

        getRssi()
    }

    override fun onResume() {
        super.onResume()
        if (!::device.isInitialized) return
        tvFirmwareVersion.text = device.firmwareVersion
        // Runs on every resume, so returning from an update screen re-reads device.firmwareVersion
        // and repeats the comparison. The loading dialog covers the request.
        rxLifeScope.launch({
            // produceId must be non-null here, because the !! throws otherwise.
            val bean = repository.getFirmwareVerInfo(device.produceId!!).await()
            tv_updated_version.text = "${getString(R.string.app_text122)} : ${bean.firmwareVersion}"
            tvContent.text = if (bean.desc.isNullOrBlank()) {
                getString(R.string.wifi_update_fragment_text4)
            } else {
                bean.desc
            }
            // Example: device "1.2.3" gives 10203 and server "1.3.0" gives 10300, a difference of
            // 97, so the upgrade prompt and details show. An unparsable server version gives -1
            // and always hides them.
            val currentCode = getFwVerCode(device.firmwareVersion)
            val code = getFwVerCode(bean.firmwareVersion)
            if (code - currentCode > 0) {
                compareVersions = true
                tvFirmwareUpgradePrompt.visibility = TextView.VISIBLE
                uiContent.visibility = TextView.VISIBLE
                uiVersion.visibility = TextView.VISIBLE
            } else {
                compareVersions = false
                tvFirmwareUpgradePrompt.visibility = TextView.GONE
                uiContent.visibility = TextView.GONE
                uiVersion.visibility = TextView.GONE
            }
        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    @PreventQuickOnClick(R.id.tv_firmware_upgrade_prompt)
    fun onClickFirmwareVersion() {
        if (compareVersions) {
            // Network "02" (BLE) goes to the BLE update screen; if the device is not a
            // SingleBleDevice there, the tap does nothing.
            if (device.network.toString() == "02") {
                (device as? SingleBleDevice)?.also {
                    // Navigation is handed to SkipUtils with the device passed straight into the
                    // update screen.
                    SkipUtils.skip(BleUpdateFragment(it))
                }
            } else {
                SkipUtils.skip(WifiUpdateFragment(device))
            }
        }
    }

    @PreventQuickOnClick(2131296763) // R.id.cl_device_id, pinned in public.xml
    fun onClickCopyDevID() {
        // Copies the raw device id and confirms with a toast.
        ClipboardUtils.copyText(device.deviceId)
        ToastUtils.show(getString(R.string.user_info_fragment_text8))
    }

    // Turns "major.minor.revision" into one comparable number, -1 if missing or not three parts
    private fun getFwVerCode(devFwVer: String?): Int {
        // A null version short-circuits to -1 before any splitting.
        devFwVer?: return -1
        val split = devFwVer.split(".").toTypedArray()
        if (split.size != 3) {
            return -1;
        }
        // toInt throws NumberFormatException if a part is not numeric. Only the part count is
        // checked above.
        val major = split[0].toInt()
        val minor = split[1].toInt()
        val reVision = split[2].toInt()
        // Each part is weighted by 100 relative to the next, e.g. "2.0.5" becomes 20005.
        return major * 10000 + minor * 100 + reVision
    }

    /**
     * Parses the "message" entry as JSON. Only cmd 0 with a "msg" object holding an integer "rssi"
     * updates the text. Any other message, or a missing field, is ignored.
     */
    var serverSendMeesageGetRssi: (Map<String, String>) -> Unit =  {
        it["message"]?.also {
            val json: JSONObject? = JSONObject.parseObject(it)
            val cmd = json?.getInteger("cmd")
            val rssi =  (json?.getJSONObject("msg") )
            if (rssi != null) {
                if (cmd != null) {
                    if (cmd == 0) {
                        // The listener may run off the main thread, so the view update is posted
                        // to Main in viewScope.
                        viewScope.launch(Dispatchers.Main) {
                            val rssiCount = rssi.getInteger("rssi")
                            rssiCount?.also {
                                tvSignalStrength.text = rssiCount.toString()
                            }
                        }
                    }
                }
            }
        }
    }

    fun getRssi(){
        // A device visible on the LAN takes its rssi straight from the UDP device record, and no
        // request is sent.
        if (NetApi.lanCanFindDevice(device.deviceId.toString())){
            val dev = NetApi.getLanUdpDevice(device.deviceId.toString())
            tvSignalStrength.text = dev?.rssi.toString()
        } else {
            // Builds {"attr":[0]}, which is published with command 0. The listener above acts only
            // on cmd 0 replies.
            val cmdList = listOf<Int?>(0)
            val cmdTypeJson = JSONObject().apply {
                put("attr", cmdList)
            }.toString()
            // WifiBleDevice is checked before SingleBleDevice. A device reaching that branch gets
            // both the server request and a direct BLE read.
            when(device){
                is SingleWifiDevice ->{
                    // When there is no TCP sender, the server request is skipped silently.
                    NetApi.getNetTcpSender()?.also {
                        val message = device.getToServerPublish(0, cmdTypeJson)
                        it.sendMessage(message,(device as SingleWifiDevice).serverTcpIpAddress,device.port)
                    }
                }

                is WifiBleDevice ->{
                    NetApi.getNetTcpSender()?.also {
                        val message = device.getToServerPublish(0, cmdTypeJson)
                        it.sendMessage(message,(device as WifiBleDevice).serverTcpIpAddress,device.port)
                    }
                    (device as SingleBleDevice).also {
                        it.getRssi { rssi ->
                            viewScope.launch(Dispatchers.Main) {
                                tvSignalStrength.text = rssi.toString()
                            }
                        }
                    }
                }

                is SingleBleDevice ->{
                    (device as SingleBleDevice).also {
                        // The BLE read reports back through a callback, and the result is switched
                        // to Main before touching the view.
                        it.getRssi { rssi ->
                            viewScope.launch(Dispatchers.Main) {
                                tvSignalStrength.text = rssi.toString()
                            }
                        }
                    }
                }
            }
        }
    }
}
