/*
 * Converts between a BLE device record kept on the phone and a SingleBleDevice, in both
 * directions.
 */
package com.mivirix.app.lib.repository.cache

import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.net.device.impl.SingleBleDevice

/**
 * A BLE device kept on the phone without a cloud binding (bindTime in epoch seconds). status 0
 * marks one whose cloud unbinding failed.
 */
class LocalDevicePo(
    var bindTime: Int = 0,
    var deviceId: String = "",
    var deviceKey: String? = null,
    var deviceName: String? = null,
    var productId: String? = null,
    var macAddress: String? = null,
    var mpass: List<DeviceModelV2Po.MpassItem>? = null,
) {
    /**
     * This is not a constructor parameter, so createFormDevice always leaves it at 1.
     */
    var status: Int = 1

    fun toBleDevice(): SingleBleDevice = SingleBleDevice().also {
        it.deviceId = deviceId
        it.deviceKey = deviceKey
        it.deviceName = deviceName
        it.produceId = productId
        it.macAddress = macAddress
        // Only the first mpass entry's URL is carried over; an empty or null list gives a null
        // URL.
        it.mpassUrl = mpass?.firstOrNull()?.mpassUrl
        it.bindTimestamp = bindTime.toLong()
    }

    companion object {
        /**
         * bindTimestamp is narrowed with toInt, so a value beyond Int range wraps. For example,
         * 3000000000 becomes -1294967296.
         */
        fun createFormDevice(device: SingleBleDevice) = LocalDevicePo(
            device.bindTimestamp.toInt(), device.deviceId ?: "", device.deviceKey, device.deviceName,
            device.produceId, device.macAddress,
            device.mpassUrl?.let { url -> listOf(DeviceModelV2Po.MpassItem().apply { mpassUrl = url }) },
        )
    }
}
