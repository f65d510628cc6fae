/*
 * Unbinds a device on the server, waiting for the request, and then cleans it up locally; if await
 * throws, the toast and every local step are skipped.
 */
package com.mivirix.app.ui.page.main.index

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.addSyncBleDeviceOffline
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.app.lib.utils.toBleDeviceOfflinePo
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice

/**
 * descriptions: 解绑设备
 */
suspend fun unbindDeviceRequest(mivirix: DeviceListFragmentMivirix, device: Device?) {
    // 接口解绑
    mivirix.mainVM.repository.toUnbindDevice(device!!.deviceId!!, device!!.deviceKey!!).await()
    // 显示解绑成功吐司
    ToastUtils.show(mivirix.getString(R.string.device_list_fragment_text1))
    // 本地解绑或移除设备
    if (!isShareDevice(device)) {
        // A record is added only when checkOnline is 0, the device is a SingleBleDevice and its
        // net type is BLE.
        if (device!!.checkOnline == 0 && device is SingleBleDevice && device.deviceNetType == DeviceNetType.BLE) {
            // 解绑后，添加到离线蓝牙表中
            Repository.globalRepository.addSyncBleDeviceOffline(toBleDeviceOfflinePo(device))
        }
        // Every device that is not shared is unbound, whether or not it was recorded above.
        device.unbind()
    } else {
        // Shared devices are not unbound here; they are only removed from DeviceManage.
        DeviceManage.rmDevice(device)
    }
}
