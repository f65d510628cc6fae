package com.mivirix.net.lan.ble.status

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import java.lang.ref.WeakReference

/**
 * Hears every library event before the device it concerns: turns scans into the scan records and
 * the discovery listeners' calls, scan start/stop/failure and the adapter state into theirs.
 */
object BleDeviceStatusInterceptor : BleWrapperCallback2 {

    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        BleScanListenerManage.thirdDiscoveryListeners.forEach { it(device, rssi, scanRecord) }
        device ?: return
        // A device of this project's protocol advertises the BLE flags first and has the full layout.
        if (!Conversion.bytes2StrHex(scanRecord).startsWith(BleConstant.CONNECT_FLAG, true)) return
        val parser = try {
            BleScanPkgParser.parse(scanRecord)?.takeIf { it.deviceId.isNotEmpty() }
        } catch (e: Exception) {
            null
        } ?: return
        parser.deviceMacByAndroid = device.bleAddress
        parser.bleDevice = WeakReference(device)
        BleScanListenerManage.scanRecords[device.bleAddress] = parser
        BleScanListenerManage.discoveryListeners.forEach { it(parser) }
    }

    fun onStart() = BleScanListenerManage.scanStatusListeners.forEach { it(true) }

    fun onStop() = BleScanListenerManage.scanStatusListeners.forEach { it(false) }

    fun onScanFailed(errorCode: Int) = BleScanListenerManage.scanErrorListeners.forEach { it(errorCode) }

    /** The adapter state reaches the listeners and every device listening to BLE events. */
    override fun bluetoothOn() {
        BleOnOrOffManage.bleStatusListener.toList().forEach { it(true) }
        BleCallbackListenerManage.bleCallbackListeners.values.toList().forEach { it.bluetoothOn() }
    }

    override fun bluetoothOff() {
        BleOnOrOffManage.bleStatusListener.toList().forEach { it(false) }
        BleCallbackListenerManage.bleCallbackListeners.values.toList().forEach { it.bluetoothOff() }
    }
}
