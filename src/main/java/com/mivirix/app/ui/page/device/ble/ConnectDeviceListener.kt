/*
 * Listens for BLE command results; on a successful command-0 reply it sets the parser's device id,
 * records the known bind time in the fragment's compareTimes, stores the reply in
 * configDeviceNetInfos and raises the shared flag.
 */
package com.mivirix.app.ui.page.device.ble

import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BleCmd0Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import kotlin.jvm.internal.Ref

internal class ConnectDeviceListener(
    private val parser: BleScanPkgParser,
    private val fragment: BleConfigNet2Fragment,
    private val isAcceptCmd0Info: Ref.BooleanRef
) :
    (Int, BleCmdResult, Device) -> Unit {

    override fun invoke(code: Int, result: BleCmdResult, device: Device) {
        // Returns with no changes unless code is 0 and the result is a command-0 reply.
        if (code != 0 || result !is BleCmd0Result) {
            return
        }
        // A non-zero res also leaves the parser, the fragment and the flag untouched.
        if (result.res != 0) {
            return
        }

        parser.deviceId = result.deviceId

        // The lookup uses the id just set on the parser, and compareTimes gets an entry only when
        // that device is found.
        val newestDeviceInfo = DeviceManage.findDeviceById(parser.deviceId)
        if (newestDeviceInfo != null) {
            fragment.compareTimes[newestDeviceInfo.deviceId] = newestDeviceInfo.bindTimestamp
        }
        fragment.configDeviceNetInfos[result.deviceId] = result
        // This is set last, so the flag turns true only after the fragment's maps are written.
        isAcceptCmd0Info.element = true
    }
}
