/*
 * Orders devices by bindTimestamp descending, swapping the compareValues arguments so newer
 * timestamps sort first.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

// 排序 （降序）
class BindTimestampDescComparator : Comparator<Device> {
    override fun compare(left: Device, right: Device): Int {
        return compareValues(right.bindTimestamp, left.bindTimestamp)
    }
}
