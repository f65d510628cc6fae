/*
 * Keeps process-wide maps that attach extra state to BleDevice objects: retry counts and device
 * IDs keyed by MAC address, and notify flags keyed by the device object. Extension properties read
 * and write these maps, and the plain functions let callers use them as get and set calls.
 */
package com.mivirix.net.lan.ble

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.status.BleScanListenerManage

/**
 * 申明的蓝牙设备发数据给连接作用后返回数据是否成功的确认标示
 *
 * key:蓝牙设备
 * value:是否有效
 */
internal val bleNotifySign = mutableMapOf<BleDevice, Boolean>()

/**
 * 全局蓝牙连接重试次数
 */
private val connectRetryCount = mutableMapOf<String, Int>()

/**
 * An address with no stored count reads as 0, so no setup is needed before the first retry.
 */
internal var BleDevice.retryCount: Int
    get() {
        return connectRetryCount[bleAddress] ?: 0
    }
    set(value) {
        connectRetryCount[bleAddress] = value
    }

/**
 * 申明的蓝牙设备发数据给连接作用后返回数据是否成功的确认标示
 */
internal var BleDevice.enableNotify: Boolean
    get() {
        return bleNotifySign[this]?: false
    }
    set(value) {
        bleNotifySign[this] = value
    }

/**
 * BleDevice MAC => Device ID
 */
val bleDeviceMacToIds = mutableMapOf<String, String?>()

/**
 * BleDevice Device ID => MAC
 */
val bleDeviceIdToMacs = mutableMapOf<String, String>()

var BleDevice.deviceId: String?
    get() {
        // On a miss, the ID is taken from the scan record parsed for this address. If there is
        // none, null is stored and the lookup runs again on the next read.
        if (bleDeviceMacToIds[bleAddress] == null) {
            bleDeviceMacToIds.put(bleAddress, (BleScanListenerManage.scanRecords[bleAddress] as BleScanPkgParser?)?.deviceId)
        }
        return bleDeviceMacToIds[bleAddress]
    }
    set(value) {
        bleDeviceMacToIds[bleAddress] = value
        // The reverse ID-to-MAC map changes only when the ID is non-null.
        value?.let {
            bleDeviceIdToMacs[value] = bleAddress
        }
    }

/** Callable forms of the extension properties above, for callers that use them as functions. */
@JvmName("deviceIdOf")
fun BleDevice.getDeviceId(): String? = deviceId

@JvmName("deviceIdTo")
fun BleDevice.setDeviceId(value: String?) {
    deviceId = value
}

@JvmName("enableNotifyTo")
fun BleDevice.setEnableNotify(value: Boolean) {
    enableNotify = value
}
