/*
 * Orders devices by checkOnline in descending order.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

/**
 * 按在线状态进行降序
 */
internal class CheckOnlineDescending : Comparator<Device> {

    override fun compare(left: Device, right: Device): Int {
        // The swapped arguments reverse the order, so null values end up last.
        return compareValues(right.checkOnline, left.checkOnline)
    }
}
