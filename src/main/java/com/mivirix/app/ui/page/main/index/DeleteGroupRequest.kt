/*
 * Suspends until the repository's group delete finishes, then shows a success toast, unbinds the
 * device and removes it from the local group list.
 */
package com.mivirix.app.ui.page.main.index

import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.lib.repository.rmDeviceFromGroupListInLocal
import com.mivirix.net.device.abs.Device

/**
 * If await throws, the toast, the unbind and the local removal are all skipped.
 */
suspend fun deleteGroupRequest(mivirix: DeviceListFragmentMivirix, device: Device?) {
    //接口删除
    mivirix.mainVM.repository.toDeleteGroup(device!!.deviceId!!).await()
    //显示删除成功提示
    ToastUtils.show(mivirix.getString(R.string.device_list_fragment_text1))
    //unbind
    device.unbind()
    mivirix.repository.rmDeviceFromGroupListInLocal(device.deviceId!!)
}
