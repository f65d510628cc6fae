/*
 * Orders devices by bindTimestamp descending: a larger left timestamp returns -1, a smaller one
 * returns 1, and equal ones return 0.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

class BindTimestampDescSorter() :
    Comparator<Device> {
    override fun compare(left: Device, right: Device): Int {
        if (left.bindTimestamp > right.bindTimestamp) return -1
        else if (left.bindTimestamp < right.bindTimestamp) return 1
        return 0
    }
}
