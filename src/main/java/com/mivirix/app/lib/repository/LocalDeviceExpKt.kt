/*
 * Keeps one JSON record per local device in localBleDeviceMMKV, keyed by its deviceId, so adding a
 * device with an existing id overwrites it.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.repository.Repository.Companion.localBleDeviceMMKV
import com.mivirix.app.lib.repository.cache.LocalDevicePo
import com.mivirix.common.utils.toJson

fun Repository.addLocalDevice(localDevice: LocalDevicePo) {
    localBleDeviceMMKV?.putString(localDevice.deviceId, localDevice.toJson())
}

fun Repository.rmLocalDevice(deviceId: String) {
    localBleDeviceMMKV?.removeValueForKey(deviceId)
}

fun Repository.getLocalDevice(deviceId: String): LocalDevicePo? {
    // A stored value that fails to parse is deleted and reported as null; a missing key or absent
    // store also gives null.
    return localBleDeviceMMKV?.getString(deviceId, null)?.let {
        try {
            JSONObject.parseObject(it).toJavaObject(LocalDevicePo::class.java)
        } catch (e: Exception) {
            rmLocalDevice(deviceId)
            null
        }
    }
}

fun Repository.getLocalDevices(): List<LocalDevicePo> {
    val list = ArrayList<LocalDevicePo>()
    // Returns an empty list when the store is absent; records that fail to parse are skipped and,
    // through getLocalDevice, removed.
    localBleDeviceMMKV?.let {
        it.allKeys()?.forEach { deviceId ->
            getLocalDevice(deviceId)?.let { devicePo ->
                list.add(devicePo)
            }
        }
    }
    return list
}

/** The MAC address a local device was stored with. */
fun Repository.getDeviceMacAddress(deviceId: String): String? = getLocalDevice(deviceId)?.macAddress
