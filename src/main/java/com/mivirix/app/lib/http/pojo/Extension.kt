/*
 * Dispatches a UserDevicesPo.DevicePo to a BLE, Wi-Fi or Wi-Fi+BLE handler chosen from its network
 * field, and does nothing for any other network type.
 */
package com.mivirix.app.lib.http.pojo

import com.mivirix.net.device.abs.DeviceNetType

/**
 *
 * @description 按设备网络类型分发 UserDevicesPo.DevicePo
*/

fun UserDevicesPo.DevicePo.withToDevice() {
    when (DeviceNetType.switch(network)) {
        DeviceNetType.BLE -> withToBleDevice()
        DeviceNetType.WIFI -> withToWifiDevice()
        DeviceNetType.WIFI_BLE -> withToWifiBleDevice()
        else -> {}
    }
}

fun UserDevicesPo.DevicePo.withToWifiDevice() {
}

fun UserDevicesPo.DevicePo.withToWifiBleDevice() {
}

fun UserDevicesPo.DevicePo.withToBleDevice() {
}
