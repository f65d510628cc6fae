/*
 * Sets a holder's switch icon from the device's checkOpen value after a pause.
 */
package com.mivirix.app.ui.page.main.index

import app.oupespower.app.R
import com.mivirix.net.device.abs.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 延时后在主线程刷新开关图标
 */
internal suspend fun refreshPowerImage(
    holder: DeviceListFragmentMivirix.IndexBaseViewHolder,
    device: Device?
) {
    delay(200L)
    withContext(Dispatchers.Main) {
        // A checkOpen of 1 shows the on icon; any other value, such as 0, shows the offline icon.
        holder.uiDeviceSwitch.setImageResource(
            if (device!!.checkOpen == 1) R.mipmap.app_index_power_on else R.mipmap.app_index_power_offline
        )
    }
}
