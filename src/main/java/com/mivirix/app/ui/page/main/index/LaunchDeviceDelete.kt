/*
 * A callable that deletes a device's group through the fragment's repository, then removes the
 * device from DeviceManage and shows a success toast.
 */
package com.mivirix.app.ui.page.main.index

import androidx.lifecycle.rxLifeScope
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device

internal class LaunchDeviceDelete(
    private val mivirix: DeviceListFragmentMivirix,
    private val device: Device,
) : () -> Unit {

    override fun invoke() {
        // The lambdas are the body, an error toast with the failure message, and loading-dialog
        // show and hide around the call.
        mivirix.rxLifeScope.launch(
            {
                // A null deviceId makes the !! throw, and the local removal runs only after the
                // remote call succeeds.
                mivirix.repository.toDeleteGroup(device.deviceId!!).await()
                DeviceManage.rmDevice(device)
                ToastUtils.show(mivirix.getString(R.string.app_text546))
            },
            { ToastUtils.show(it.message) },
            { mivirix.showLoadingDialog() },
            { mivirix.hideLoadingDialog() }
        )
    }
}
