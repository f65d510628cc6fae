/*
 * Acts as an error callback that discards the Throwable and shows the same string resource as
 * DeleteDeviceFailedToast.
 */
package com.mivirix.app.ui.page.main.index

import app.oupespower.app.R
import com.hjq.toast.ToastUtils

class DeleteGroupFailedToast(private val mivirix: DeviceListFragmentMivirix):(Throwable)->Unit{
    override fun invoke(it: Throwable) {
        ToastUtils.show(mivirix.getString(R.string.device_list_fragment_text2))
    }
}
