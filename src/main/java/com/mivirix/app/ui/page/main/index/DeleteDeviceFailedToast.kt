/*
 * Acts as an error callback that ignores the Throwable and shows one fixed string resource from
 * the fragment as a toast.
 */
package com.mivirix.app.ui.page.main.index

import app.oupespower.app.R
import com.hjq.toast.ToastUtils

class DeleteDeviceFailedToast(private val mivirix: DeviceListFragmentMivirix) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        // 显示解绑失败吐司
        ToastUtils.show(mivirix.getString(R.string.device_list_fragment_text2))
    }
}
