/*
 * Orders devices by checkOnline descending, swapping the compareValues arguments so larger values
 * sort first.
 */
package com.mivirix.app.ui.page.main.index

import com.mivirix.net.device.abs.Device

class CheckOnlineDescComparator : Comparator<Device> {
    override fun compare(left: Device, right: Device): Int {
        return compareValues(right.checkOnline, left.checkOnline)
    }

}
