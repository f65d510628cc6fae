/*
 * Tells DiffUtil which devices are the same list entry (matched by deviceId) and whether a row
 * needs rebinding, which depends only on checkOpen and checkOnline.
 */
package com.mivirix.app.ui.page.main.index

import androidx.recyclerview.widget.DiffUtil
import com.mivirix.net.device.abs.Device

/**
 * 按设备ID及开关、在线状态比较列表项
 */
internal class DeviceDiffCallback : DiffUtil.ItemCallback<Device>() {
    override fun areItemsTheSame(
        oldItem: Device,
        newItem: Device
    ): Boolean {
        // Two devices whose deviceId is null count as the same item.
        return oldItem.deviceId == newItem.deviceId
    }

    override fun areContentsTheSame(
        oldItem: Device,
        newItem: Device
    ): Boolean {
        // Changes to other fields alone will not rebind a row.
        return newItem.checkOpen == oldItem.checkOpen &&
                newItem.checkOnline == oldItem.checkOnline
    }
}
