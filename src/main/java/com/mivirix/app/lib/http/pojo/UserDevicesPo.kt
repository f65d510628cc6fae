/*
 * Holds the answer of getUserDeviceList and getUserGroupDeviceList, split into own and shared
 * devices and own and shared groups. Every list starts empty, so a missing section reads as empty,
 * not null.
 */
package com.mivirix.app.lib.http.pojo

/** The user's devices and groups; BeanConvert copies a DevicePo onto a device by property name. */
class UserDevicesPo {
    var bindDevices: MutableList<DevicePo> = arrayListOf()
    var shareDevices: MutableList<DevicePo> = arrayListOf()
    var groupDevices: MutableList<DeviceGroupPo> = arrayListOf()
    var shareGroupDevices: MutableList<DeviceGroupPo> = arrayListOf()

    class DevicePo {
        var deviceId: String? = null
        var deviceKey: String? = null
        var deviceName: String? = null
        var produceId: String? = null
        var network: String? = null
        var mpassUrl: String? = null
        var firmwareVersion: String? = null
        var deviceModelName: String? = null
        // Nullable, so a device with no room reads null rather than 0; bindTimestamp, by contrast,
        // falls back to 0.
        var roomId: Int? = null
        var bindTimestamp: Long = 0
    }

    class DeviceGroupPo {
        /**
         * A group reuses the device field names for its own id, name and product, and has no
         * deviceKey.
         */
        var deviceId: String? = null
        var deviceName: String? = null
        var network: String? = null
        var produceId: String? = null
        var mpassUrl: String? = null
        var roomId: Int? = null
        var bindTimestamp: Long = 0
        /**
         * Null when absent; each member gives only its deviceId.
         */
        var devices: List<DeviceItem>? = null

        class DeviceItem {
            var deviceId: String? = null
        }
    }
}
