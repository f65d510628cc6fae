/*
 * Orders devices with the largest bindTimestamp first.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

/**
 * 按绑定的时间戳进行降序
 */
internal class BindTimestampDescending : Comparator<Device> {

    override fun compare(left: Device, right: Device): Int {
        // Comparing right against left reverses natural order, so null timestamps sort last.
        return compareValues(right.bindTimestamp, left.bindTimestamp)
    }
}
