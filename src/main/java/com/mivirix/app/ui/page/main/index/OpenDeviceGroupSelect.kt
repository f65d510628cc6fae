/*
 * A callable that navigates to GroupSelectDeviceFragment for one device.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.ui.page.group.GroupSelectDeviceFragment
import com.mivirix.net.device.abs.Device

internal class OpenDeviceGroupSelect(
    private val device: Device,
    private val mivirix: DeviceListFragmentMivirix,
) : () -> Unit {

    override fun invoke() {
        // When produceId is null, nothing happens because the fragment needs that value.
        device.produceId?.also {
            mivirix.skipToFragment(GroupSelectDeviceFragment(it, device))
        }
    }
}
