package com.mivirix.app.adddevice

import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppHarness
import com.mivirix.app.adddevice.AddDevice.click
import com.mivirix.app.adddevice.AddDevice.clickText
import com.mivirix.app.adddevice.AddDevice.next
import com.mivirix.app.adddevice.AddDevice.screen
import com.mivirix.app.adddevice.AddDevice.shows
import com.mivirix.app.adddevice.AddDevice.state
import com.mivirix.app.adddevice.AddDevice.uid
import com.mivirix.app.ui.page.device.DeviceDetailsFragment
import com.mivirix.app.ui.page.device.DeviceInformationFragment
import com.mivirix.app.ui.page.device.ble.BleUpdateFragment
import com.mivirix.app.ui.page.device.wifi.WifiUpdateFragment
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.TcpLocalhostAction
import com.mivirix.stub.cloud.CloudState
import com.mivirix.stub.device.StandInBleDevice
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device's firmware update, Wi-Fi and BLE, from its panel to the cloud holding the new version. */
@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    @After
    fun tearDown() = AppHarness.stopStandIns()

    private fun device(id: String) = synchronized(state) { state.devices.find { it["device_id"] == id } }

    /** The cloud offers firmware 2.0.0 of [pid], a 2 kB image. */
    private fun CloudState.offer(pid: String) {
        files["fw.bin"] = ByteArray(2048) { it.toByte() }
        product(pid)!!["_firmware"] = JSONObject().fluentPut("firmware_version", "2.0.0").fluentPut("file_size", 2048)
            .fluentPut("desc", "faster").fluentPut("download_url", "$baseUrl/static/files/fw.bin")
    }

    /** Opens the panel of the home row [name] and sends it the JS API request [type]. */
    private fun panelSends(name: String, type: Int) {
        clickText(name)
        assertTrue(screen(), AppHarness.waitFor { AddDevice.panel() != null })
        AddDevice.panel()!!.sendEvent(MpaasChannel.SEND_CMD, JSONObject().fluentPut("type", "$type"))
    }

    @Test
    fun wifiUpdateFromDeviceInformationFollowsTheDeviceAndReportsTheVersion() {
        AddDevice.start {
            addProduct("pid002", "Wi-Fi Plug", "01")
            offer("pid002")
            addDevice(uid, "wifi00000001", "pid002", name = "Desk plug")
        }
        AddDevice.wifi("HomeNet")
        val plug = AppHarness.lan.devices.single()
        // The update goes to the device's own LAN address, set by a search answer that came after the home list made
        // the device (the search cache alone may predate it: in a JVM whose earlier test left the phone on this Wi-Fi,
        // no network change starts a new search, and the daemon's comes within 10 s).
        assertTrue(screen(), AddDevice.waitTicking { shows("Desk plug") && (DeviceManage.findDeviceById(plug.did) as? TcpLocalhostAction)?.localhostTcpIpAddress == plug.ip })
        panelSends("Desk plug", 65)
        next<DeviceDetailsFragment>()
        click(R.id.cl_id_2)
        val info = next<DeviceInformationFragment>()
        assertTrue(screen(), AppHarness.waitFor { shows("1.0.0") && shows("2.0.0") })
        click(R.id.tv_firmware_upgrade_prompt)
        val update = next<WifiUpdateFragment>()
        assertTrue(screen(), AppHarness.waitFor { shows("faster") })
        click(R.id.cofirm_btn)
        click(R.id.temple_right_btn)
        assertTrue(screen(), AddDevice.waitTicking { device(plug.did)!!["firmware_version"] == "2.0.0" })
        assertEquals("2.0.0", plug.firmware)
        assertTrue(plug.received.any { it.contains("\"cmd\":5") && it.contains("fw.bin") })
        assertTrue(screen(), AppHarness.waitFor { shows(AddDevice.str(R.string.app_text149)) && shows("100") })
        clickText(AddDevice.str(R.string.app_text150))
        AddDevice.sweep()
        info.onResume() // the information screen comes back to the front
        assertTrue(screen(), AppHarness.waitFor { info.requireView().findViewById<TextView>(R.id.tv_firmware_version).text == "2.0.0" })
        // brought back from its saved state once the plug is gone from the app, the update page closes
        assertTrue(AppHarness.recreatedClosesWithout(update.requireActivity(), plug.did))
    }

    @Test
    fun bleUpdateThroughTheOtaLinkReportsTheVersion() {
        AddDevice.start {
            offer("pid001")
            addDevice(uid, "0102030405060708090a", "pid001", name = "Bed lamp")
        }
        val lamp = AddDevice.air().filterIsInstance<StandInBleDevice>().single()
        assertTrue(screen(), AddDevice.waitTicking { shows("Bed lamp") })
        panelSends("Bed lamp", 110)
        val update = next<BleUpdateFragment>()
        assertTrue(screen(), AppHarness.waitFor { shows("faster") })
        click(R.id.update_confirm)
        click(R.id.temple_right_btn)
        assertTrue(screen(), AddDevice.waitTicking { device(lamp.deviceId)!!["firmware_version"] == "2.0.0" })
        assertEquals(2048, lamp.otaBytes)
        assertTrue(screen(), AppHarness.waitFor { shows(AddDevice.str(R.string.app_text130)) && shows("100% / 100%") })
        assertTrue(AppHarness.recreatedClosesWithout(update.requireActivity(), lamp.deviceId))
    }
}
