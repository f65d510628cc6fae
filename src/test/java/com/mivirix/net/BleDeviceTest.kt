/*
 * Runs a full BLE round through the Ble library. A StandInBleDevice is added to its peripherals,
 * and BleHelper scans until NetApi's discovery listener reports it. A SingleBleDevice with the
 * scanned ids is then added to DeviceManage and connected by BleHelper. The test waits for the
 * handshake replies and for the reply to a switch-on command. Replies arrive on another thread, so
 * they are collected in CopyOnWriteArrayLists and polled with waitFor instead of being checked at
 * once.
 */
package com.mivirix.net

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import cn.com.heaton.blelibrary.ble.Ble
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.BleConstant
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BleCmd0Result
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.status.BleCallbackListenerManage
import com.mivirix.stub.device.StandInBleDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** A stand-in BLE device found by a scan, connected, and answering cmd 0, 2 and 3 through SingleBleDevice and the parsers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleDeviceTest {

    /**
     * Polls ok every 50 ms and fails with the given label once timeout milliseconds have passed.
     * The condition is checked before the deadline, so a condition that already holds returns at
     * once.
     */
    private fun waitFor(what: String, timeout: Long = 10000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun scanConnectAndControl() {
        val app = RuntimeEnvironment.getApplication()
        // Ble skips scanning and fails connects while the adapter is off, so the adapter is
        // switched on here together with the scan and connect permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Ble.options().setUuidService(BleConstant.UUID_SERVICE).setUuidWriteCha(BleConstant.UUID_WRITE)
            .setUuidNotifyCha(BleConstant.UUID_NOTIRY).setBleWrapperCallback(BleCallbackListenerManage).create(app, null)
        val standIn = StandInBleDevice("0011223344aabbccddee", "pid001")
        Ble.addPeripheral(standIn)

        val found = CopyOnWriteArrayList<BleScanPkgParser>()
        NetApi.addDiscovertyBleDeviceListener(null) { found += it }
        BleHelper.startScan(3000)
        waitFor("scan") { found.isNotEmpty() }
        BleHelper.stopScan()
        assertEquals("0011223344aabbccddee", found[0].deviceId)
        assertEquals(standIn.address, found[0].deviceMacByAndroid)

        val device = SingleBleDevice().apply {
            deviceId = found[0].deviceId
            produceId = found[0].productId
            deviceKey = "key0123456"
            token = "user-token"
        }
        val replies = CopyOnWriteArrayList<Pair<Int, Any>>()
        NetApi.addBleCmdResultListener(null, device.deviceId!!) { cmd, result, _ -> replies += cmd to result }
        DeviceManage.addDevice(device)
        BleHelper.connect(device.macAddress)

        // The handshake: cmd 0 (info), cmd 1 (verify key), cmd 2 (query attribute 1).
        waitFor("handshake") { replies.any { it.first == 2 } }
        val info = replies.first { it.first == 0 }.second as BleCmd0Result
        assertEquals("pid001", info.productId)
        assertEquals("1.2.3", device.firmwareVersion)
        // A result of 0 for cmd 1 is taken as the key being accepted, and after it the device is
        // expected to count as online.
        assertEquals(0, replies.first { it.first == 1 }.second.let { (it as com.mivirix.net.lan.ble.pojo.BleCmdResult).res })
        assertEquals(1, device.checkOnline)

        device.letDeviceOn()
        waitFor("cmd 3") { replies.any { it.first == 3 } }
        assertEquals(1, standIn.attributes[1])
        assertEquals(1, (replies.first { it.first == 3 }.second as BleCmd2Or3Or10Result).propertys!!["1"])
        assertEquals(1, device.checkOpen)
        // The peripheral logs the writes it receives as hex strings, and a switch-on write
        // starting with either 0301 or 0302 is accepted.
        assertTrue(standIn.received.any { it.startsWith("0301") || it.startsWith("0302") })
        DeviceManage.rmDevice(device)
        Ble.removePeripheral(standIn)
    }
}
