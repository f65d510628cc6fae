/*
 * Keeps third-party BLE device records as JSON text in their own MMKV store, keyed by device id.
 * Saving, reading and removing all go by that key. The per-user list reads every stored key and
 * keeps the records whose userId matches.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSON
import com.mivirix.app.lib.repository.Repository.Companion.bleThirdDeviceMMKV
import com.mivirix.app.lib.repository.cache.BleThirdDeviceCache
import com.mivirix.common.utils.toJson

//region 三方蓝牙设备, by deviceId
fun Repository.setBleThirdDevice(device: BleThirdDeviceCache) {
    // A record without a device id is not saved.
    device.deviceId?.let { bleThirdDeviceMMKV?.putString(it, device.toJson()) }
}

fun Repository.getBleThirdDevice(deviceId: String?): BleThirdDeviceCache? =
    deviceId?.let { bleThirdDeviceMMKV?.getString(it, null) }?.let {
        // Stored text that cannot be parsed reads as null instead of throwing, so
        // getBleThirdDevices skips it.
        try {
            JSON.parseObject(it, BleThirdDeviceCache::class.java)
        } catch (e: Exception) {
            null
        }
    }

fun Repository.rmBleThirdDevice(deviceId: String) {
    bleThirdDeviceMMKV?.removeValueForKey(deviceId)
}

/** Those the given user saved. */
fun Repository.getBleThirdDevices(userId: String): List<BleThirdDeviceCache> =
    bleThirdDeviceMMKV?.allKeys().orEmpty().mapNotNull { getBleThirdDevice(it) }.filter { it.userId == userId }
//endregion
