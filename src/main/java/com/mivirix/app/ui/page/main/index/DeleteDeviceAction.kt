/*
 * Acts as a no-argument callback that removes one device through its list view holder, picking the
 * holder's deleteDevice or deleteGroup from the device's type.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.app.lib.utils.DeviceType
import com.mivirix.app.lib.utils.getDeviceType
import com.mivirix.net.device.abs.Device

class DeleteDeviceAction(
    private val device: Device,
    private val holder: DeviceListFragmentMivirix.IndexBaseViewHolder
) :
    () -> Unit {
    override fun invoke() {
        // 普通、第三方蓝牙、Zigbee 设备解绑，其余按群组删除
        if (device.getDeviceType() == DeviceType.COMMON || device.getDeviceType() == DeviceType.BLE_THIRD || device.getDeviceType() == DeviceType.ZIGBEE) {
            holder.deleteDevice(device!!)
        } else {
            // Every other type takes the group path, including any type not named in the condition
            // above.
            holder.deleteGroup(device!!)
        }
    }
}
