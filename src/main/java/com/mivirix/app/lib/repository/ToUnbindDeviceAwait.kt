/*
 * Wraps an unbind request so that a failed call can still end as a usable result. On failure the
 * device is removed from the cached bind and share lists, which are saved back. It is then kept as
 * a local device with status 0: an existing local record is reused, or one is built from a live
 * SingleBleDevice, but only if the device was in a cached list. The caller gets a JSON marked
 * "isErrorReturn". If no local record can be found or built, the original error is rethrown.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import com.mivirix.app.lib.repository.cache.LocalDevicePo
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleBleDevice
import rxhttp.IAwait

internal class ToUnbindDeviceAwait(
    private val delegate: IAwait<JSONObject>, private val repository: Repository,
    private val deviceId: String,
) : IAwait<JSONObject> {
    override suspend fun await(): JSONObject {
        try {
            return delegate.await()
        } catch (e: Throwable) {
            // Request failed: drop the device from the cached lists and keep it as a local device instead
            val local = repository.getUserDeviceGroupListInLocal()
            // Set when the device appears in either cached list, and gates building a new local
            // record below.
            var isRm = false
            if (local != null) {
                val bindDevices = local.bindDevices
                var po: UserDevicesPo.DevicePo? = bindDevices.find { it.deviceId == deviceId }
                if (po != null) {
                    isRm = true
                }
                bindDevices.remove(po)
                val shareDevices = local.shareDevices
                po = shareDevices.find { it.deviceId == deviceId }
                if (po != null) {
                    isRm = true
                }
                shareDevices.remove(po)
            }
            if (local != null) {
                repository.setUserDeviceGroupListInLocal(local)
            }
            var localDevice = repository.getLocalDevice(deviceId)
            if (localDevice == null) {
                val device = DeviceManage.findDeviceById(deviceId)
                // For example, a device absent from both lists leaves isRm false, so no record is
                // built and the original error is rethrown.
                if (device != null && isRm) {
                    if (device is SingleBleDevice) {
                        localDevice = LocalDevicePo.createFormDevice(device)
                    }
                }
            }
            if (localDevice == null) throw e
            localDevice.status = 0
            repository.addLocalDevice(localDevice)

            return JSONObject().fluentPut("isErrorReturn", true)
                .fluentPut("device_id", deviceId)
        }
    }


}
