/*
 * Orders devices by checkOnline descending: a larger left value returns -1, a smaller one returns
 * 1, and equal ones return 0.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

class CheckOnlineDescSorter() :
    Comparator<Device> {
    override fun compare(left: Device, right: Device): Int {
        if (left.checkOnline > right.checkOnline) return -1
        else if (left.checkOnline < right.checkOnline) return 1
        return 0
    }
}
