/*
 * Holds one third-party BLE advertisement and turns it into an unbound BleThirdDevice using a
 * device model.
 */
package com.mivirix.app.ui.page.device.ble

import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.net.device.impl.third.BleThirdDevice

internal data class ThirdDevicePo(
    val bleName: String,
    val name: String,
    val mac: String,
    val value: String
) {

    fun toBleThirdDevice(model: DeviceModelV2Po.DeviceModel): BleThirdDevice {
        val device = BleThirdDevice()
        // Colons are stripped from the MAC, so name "lamp" with mac "AA:BB:CC" gives the id
        // "lamp_AABBCC".
        device.deviceId = name + "_" + mac.replace(":", "")
        device.macAddress = mac
        device.deviceName = name
        device.produceId = model.deviceProductId
        device.isBind = false
        device.broadcastData = value
        device.deviceModelName = model.deviceModelName
        return device
    }
}
