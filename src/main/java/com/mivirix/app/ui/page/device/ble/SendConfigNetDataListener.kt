/*
 * Listens for BLE command results and copies the res of code-1 results into the shared status
 * holder.
 */
package com.mivirix.app.ui.page.device.ble

import com.mivirix.net.device.abs.Device
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

internal class SendConfigNetDataListener(private val configNetStatus: Ref.IntRef) :
    (Int, BleCmdResult, Device) -> Unit {

    override fun invoke(code: Int, result: BleCmdResult, device: Device) {
        if (code != 1) {
            return
        }
        // A null res is stored as 1.
        configNetStatus.element = result.res ?: 1
    }
}
