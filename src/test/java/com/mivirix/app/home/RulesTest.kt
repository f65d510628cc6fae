/*
 * Checks, on device objects alone and without the home screen, which panel class each kind of
 * device gets from the mpaas extension, and the exact shape of the commands built for BLE and
 * Wi-Fi lamps and of the answers passed to a page. Each panel is also opened, and MPNebula's list
 * of started apps must end with the device's mpassUrl.
 */
package com.mivirix.app.home

import com.alibaba.fastjson.JSON
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.mpaas.BleMpaas
import com.mivirix.app.lib.mpaas.BleThirdMpaas
import com.mivirix.app.lib.mpaas.G24Mpaas
import com.mivirix.app.lib.mpaas.WifiBleMpaas
import com.mivirix.app.lib.mpaas.WifiMpaas
import com.mivirix.app.lib.mpaas.ZigBeeMpaas
import com.mivirix.app.lib.mpaas.group.BleGroupMpaas
import com.mivirix.app.lib.mpaas.group.WifiGroupMpaas
import com.mivirix.app.lib.mpaas.group.ZigbeeGroupMpaas
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.app.lib.utils.newGroupDevice
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.G24Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.device.impl.WifiBleDevice
import com.mivirix.net.device.impl.ZigBeeDevice
import com.mivirix.net.device.impl.third.BleThirdDevice
import com.mpaas.nebula.adapter.api.MPNebula
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the home and panel jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    @Test
    fun eachKindOfDeviceOpensItsPanelThroughItsOwnMpaas() {
        // Nine kinds: six single devices and three groups that newGroupDevice builds from a type
        // code and net type; the !! fails the test if a combination gives no group.
        val kinds = listOf<Pair<Device, Class<*>>>(
            SingleBleDevice() to BleMpaas::class.java, SingleWifiDevice() to WifiMpaas::class.java,
            WifiBleDevice() to WifiBleMpaas::class.java, ZigBeeDevice() to ZigBeeMpaas::class.java,
            G24Device() to G24Mpaas::class.java, BleThirdDevice() to BleThirdMpaas::class.java,
            DeviceManage.newGroupDevice("02", DeviceNetType.BLE)!! to BleGroupMpaas::class.java,
            DeviceManage.newGroupDevice("01", DeviceNetType.WIFI)!! to WifiGroupMpaas::class.java,
            DeviceManage.newGroupDevice("04", null)!! to ZigbeeGroupMpaas::class.java)
        // Each kind gets its own id and url, so the started-app check for one kind cannot be met
        // by the launch of the kind before it.
        kinds.forEachIndexed { i, (device, panel) ->
            device.deviceId = "kind$i"
            device.mpassUrl = "mpaas_kind$i"
            val mpaas = device.mpaas!!
            assertEquals(panel, mpaas.javaClass)
            mpaas.open()
            // Only the last started app is compared; the panel's simple name labels a failure.
            assertTrue(panel.simpleName, AppHarness.waitFor(2000) { MPNebula.getStartedApps().lastOrNull() == "mpaas_kind$i" })
        }
    }

    @Test
    fun commandsAndAnswersAreBuiltAsTheDevicesAndPagesReadThem() {
        val ble = SingleBleDevice().apply { deviceId = Home.BLE }
        // The result is lowercased before comparing, so only the bytes count, not the case of the
        // hex digits.
        assertEquals("030201ff030304e803", ble.getBleToDeviceSetDevicePropertyCmd3("""{"data":{"1":255,"4":1000}}""").lowercase())
        assertEquals("02020104", ble.getBleToDeviceSearchDeviceInfoCmd2("""{"attr":[1,4]}"""))
        val wifi = SingleWifiDevice().apply { deviceId = Home.WIFI }
        // The serial number passed in, "42", must come back as sn, with cmd 3 and pv 0.
        val order = JSON.parseObject(wifi.getWifiToDeviceSetDevicePropertyCmd3("""{"attr":[1],"data":{"1":0}}""", "42"))
        assertEquals(listOf(3, 0, "42"), listOf(order["cmd"], order["pv"], order["sn"]))
        // The publish wraps the command as a JSON string under message, so it is parsed a second
        // time to read cmd.
        val publish = JSON.parseObject(wifi.getToServerPublish(3, """{"data":{"1":0}}""", "42"))
        assertEquals(listOf("publish", Home.WIFI, 3), listOf(publish["type"], publish["did"], JSON.parseObject(publish.getString("message"))["cmd"]))
        // what a page gets: the answer to a command, and the device info (cmd 10)
        val answer = JSON.parseObject(wifi.getToTinyParams(2, """{"attr":[1],"data":{"1":255}}"""))
        // A set request given to getToTinyParams with 2 comes back with cmd 2 and res 2, the
        // device id and the data as sent.
        assertEquals(listOf(2, 2, Home.WIFI, 255), listOf(answer["cmd"], answer["res"], answer["did"], answer.getJSONObject("msg").getJSONObject("data")["1"]))
        assertEquals(10, JSON.parseObject(wifi.getToTinyParmsCmd10("""{"data":{"firmwareVersion":"1.0.0"}}"""))["cmd"])
    }
}
