package com.mivirix.app.lib.repository.cache

import com.alibaba.fastjson.JSON

/**
 * A third-party BLE device a mini-program saved, stored per user. Its property names are those of
 * BleThirdDevice, so BeanConvert copies it onto one.
 */
class BleThirdDeviceCache {
    var deviceId: String? = null
    var deviceName: String? = null
    var produceId: String? = null
    var deviceModelName: String? = null
    var broadcastData: String? = null
    var mpaasUrl: String? = null
    var mpassUrl: String?
        get() = mpaasUrl
        set(value) { mpaasUrl = value }
    var userId: String? = null

    companion object {
        /** Reads what the mini-program sent; null when it names no device. */
        fun createDevice(json: String): BleThirdDeviceCache? = try {
            JSON.parseObject(json, BleThirdDeviceCache::class.java)?.takeIf { !it.deviceId.isNullOrBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
