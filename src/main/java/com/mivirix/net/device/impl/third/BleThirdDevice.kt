/*
 * Models a third-party BLE device whose MAC address is either set directly or derived from the end
 * of its deviceId. getToTinyOpenParams joins product, device, session and app details into an
 * ampersand-separated parameter string, including a connection flag read from BleHelper for that
 * MAC. On destroy, the superclass cleanup runs first and then the BLE connection for the MAC is
 * dropped.
 */
package com.mivirix.net.device.impl.third

import com.mivirix.common.utils.AppUtils
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.BleHelper
import java.util.Locale

/**
 * 第三方 BLE 设备
 */
class BleThirdDevice: ThirdDevice() {
    /** 设备广播数据 */
    var broadcastData: String? = null
    private var macAddress: String? = null
    /** 网络类型 */
    override fun getDeviceNetType() = DeviceNetType.BLE
    /** 设备是否已绑定 */
    var isBind = true

    override fun setMacAddress(macAddress: String?) {
        this.macAddress = macAddress
    }

    override fun getMacAddress(): String? {
        // The address is derived only while unset; an id shorter than 12 characters keeps it null,
        // so derivation is attempted on each call.
        if(macAddress == null){
            macAddress = getMacAddressByDeviceId()
        }
        return macAddress
    }

    override fun getToTinyOpenParams(token: String, lang: String, dpids: List<Int>): String {
        var connectStatus = 1
        // connectStatus stays 1 only when a MAC exists and BleHelper reports that device as
        // connected; otherwise it is 2.
        if(getMacAddress().isNullOrBlank() || BleHelper.ble.getBleDevice(getMacAddress())?.isConnected != true){
            connectStatus = 2
        }

        // Values are inserted without encoding, and null properties appear as the text "null".
        var params = ""
        params += "pid=${produceId}"
        params += "&modelName=${deviceModelName}"
        params += "&broadcastData=${broadcastData}"
        params += "&isBind=${isBind}"
        params += "&deviceName=${deviceName}"
        params += "&deviceId=${deviceId}"
        params += "&token=${token}"
        params += "&lang=${lang}"
        params += "&mac=${getMacAddress()}"
        params += "&connectStatus=${connectStatus}"
        params += "&domain=${NetApi.getTinyDomain()}"
        params += "&versionCode=${AppUtils.getAppVersionName()}.${AppUtils.getAppVersionCode()}"
        return params
    }

    /** 由设备 id 末尾 12 位倒序按字节拼出 mac 地址 */
    private fun getMacAddressByDeviceId(): String? {
        var mac = ""
        if (deviceId == null) {
            return null
        }

        if (deviceId!!.length < 12) {
            return null
        }

        val size = deviceId!!.length
        // Walks the last 12 characters in pairs from the end, keeping each pair's order: an id
        // ending "112233445566" gives "66:55:44:33:22:11:" before the trailing colon is removed.
        for (i in size - 1 downTo (size - 12) step 2) {
            mac += deviceId!![i - 1].toString() + "" + deviceId!![i].toString() + ":"
        }
        mac = mac.removeSuffix(":")
        return mac.uppercase(Locale.getDefault())

    }

    override fun onDestory() {
        super.onDestory()
        BleHelper.ble.disconnect(BleHelper.getBleDevice(getMacAddress()))
    }
}
