/*
 * Saves, reads, removes and checks offline BLE device records in the repository's dedicated MMKV
 * store, each kept as a JSON string under the key "device_" plus the device id. If the store is
 * unavailable, reads give null or false and writes do nothing.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.repository.cache.BleDeviceOfflinePo
import com.mivirix.common.utils.toJson

internal fun Repository.getSyncBleDeviceOffline(deviceId: String): BleDeviceOfflinePo? {
    val get = Repository.getSyncBleDeviceOfflineMMKV()?.getString("device_$deviceId", null)
    // A missing key yields null; otherwise the stored JSON is turned back into a
    // BleDeviceOfflinePo.
    return if (get == null) null else JSONObject.parseObject(get)
        .toJavaObject(BleDeviceOfflinePo::class.java)
}

internal fun Repository.addSyncBleDeviceOffline(offlineBleDevice: BleDeviceOfflinePo) {
    Repository.getSyncBleDeviceOfflineMMKV()?.putString(
        "device_${offlineBleDevice.deviceId}",
        offlineBleDevice.toJson()
    )
}

internal fun Repository.rmSyncBleDeviceOffline(deviceId: String) {
    Repository.getSyncBleDeviceOfflineMMKV()?.remove("device_${deviceId}")
}

/**
 * Comparing with true turns a missing store (null) into false.
 */
internal fun Repository.existSyncBleDeviceOffline(deviceId: String) =
    Repository.getSyncBleDeviceOfflineMMKV()?.containsKey("device_${deviceId}") == true
