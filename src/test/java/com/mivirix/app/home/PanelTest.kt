package com.mivirix.app.home

import android.content.Intent
import android.os.Vibrator
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5Page
import com.alipay.mobile.h5container.service.H5Service
import com.alipay.mobile.nebula.view.AbsTitleView
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setShock
import com.mivirix.net.device.DeviceManage
import com.mpaas.framework.adapter.api.MPFramework
import com.mpaas.nebula.adapter.api.MPNebula
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tap on a device opens its panel; the panel's JS API requests reach the device and its answers reach the page. */
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    private fun page(): H5Page? = MPFramework.getExternalService<H5Service>(H5Service::class.java.name).topH5Page

    /** A JS API call of the page: sendCmd with [type] and [msg]. */
    private fun call(type: Int, msg: String) = page()!!.sendEvent("sendCmd", JSONObject().fluentPut("type", "$type").fluentPut("msg", JSON.parseObject(msg)))

    /** What the app sent to the page as the device's answer to [cmd]. */
    private fun answer(cmd: Int): JSONObject? = page()?.bridge?.sent?.lastOrNull { it.getJSONObject("data")?.getIntValue("cmd") == cmd }?.getJSONObject("data")

    /** Opens [name]'s panel once it is online; [launch]: from the launcher, as the app starts (needed for BLE). */
    private fun openPanel(name: String, id: String, launch: Boolean = false) {
        Home.openMain(if (launch) Home.launch() else Intent())
        Home.await { name in Home.rows() }
        Home.pull()
        Home.search()
        Home.await(15000) { DeviceManage.findDeviceById(id)?.checkOnline == 1 && name in Home.rows() }
        Home.row(name).performClick()
        assertTrue(AppHarness.waitFor { page()?.appId == DeviceManage.findDeviceById(id)!!.mpassUrl })
    }

    @Test
    fun wifiPanelReachesTheDeviceOnTheLanAndThroughTheRelay() {
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        openPanel("Desk lamp", Home.WIFI)
        val lamp = AppHarness.lan.devices.first()

        assertEquals(JSONObject(), call(2, """{"attr":[1],"data":{"1":255}}"""))
        assertTrue(AppHarness.waitFor { lamp.attributes.getIntValue("1") == 1 && answer(3)?.getJSONObject("msg")?.getJSONObject("data")?.getIntValue("1") == 1 })
        assertTrue(AppHarness.waitFor { Home.relay.received.any { JSON.parseObject(it).getString("did") == Home.WIFI } })
        call(1, """{"attr":[1]}""")
        assertTrue(AppHarness.waitFor { answer(2)?.getJSONObject("msg")?.getJSONObject("data")?.getIntValue("1") == 1 })
        call(10, "{}")
        assertTrue(AppHarness.waitFor { answer(10)?.getJSONObject("msg")?.getJSONObject("data")?.getString("firmwareVersion") == "1.0.0" })

        call(69, """{"devName":"Reading lamp","deviceId":"${Home.WIFI}"}""")
        assertTrue(AppHarness.waitFor { Home.state.devices[0]["device_name"] == "Reading lamp" })
        assertEquals("Reading lamp", (page()!!.h5TitleBar as AbsTitleView).title)

        // microphone, music and classic Bluetooth: as far as this machine has them (see the README)
        val sent = page()!!.bridge.sent
        fun data(key: String) = sent.mapNotNull { it.getJSONObject("data")?.getJSONObject("msg")?.get("data") as? JSONObject }.lastOrNull { it.containsKey(key) }
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        call(92, "{}")
        assertTrue(AppHarness.waitFor { data("92")?.getIntValue("92") == 1 })
        call(96, "{}")
        assertTrue(AppHarness.waitFor { answer(96)?.getJSONObject("msg")?.getJSONArray("data")?.isEmpty() == true })
        call(106, """{"bt_mac":"00:11:22:33:44:55","filePath":"/nonexistent/song.mp3"}""")
        assertTrue(AppHarness.waitFor { sent.any { it.getJSONObject("data")?.getIntValue("type") == 109 } })

        call(70, """{"str":"Hi"}""")
        val table = java.io.File("src/main/assets/font/ASC16").readBytes()
        fun rows(c: Char) = (0 until 16).map { "0000" + Integer.toBinaryString(table[c.code * 16 + it].toInt() and 0xff or 0x100).substring(1) + "0000" }
        val glyphs = { sent.lastOrNull { it.getJSONObject("data")?.getIntValue("type") == 70 }?.getJSONObject("data")?.getJSONObject("msg")?.getJSONObject("data")?.getJSONObject("str") }
        assertTrue(AppHarness.waitFor { glyphs() != null })
        assertEquals(rows('H'), glyphs()!!.getJSONArray("H").toJavaList(String::class.java))
        assertEquals(rows('i'), glyphs()!!.getJSONArray("i").toJavaList(String::class.java))
        assertTrue(rows('H').any { '1' in it })
        call(102, """{"deviceId":"${Home.WIFI}","mpaasUrl":"mpaas_other","params":{"a":"1"}}""")
        assertTrue(AppHarness.waitFor { page()?.appId == "mpaas_other" })

        call(8, "{}")
        assertTrue(AppHarness.waitFor { Home.state.devices[0]["_owner"] == null })
        assertTrue(AppHarness.waitFor { page()?.appId != "mpaas_other" })
    }

    /** A theme the panel switches to (7) opens at once, is kept by the server and opens on the next start. */
    @Test
    fun switchedThemeIsKeptForTheNextStart() {
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        openPanel("Desk lamp", Home.WIFI)
        call(7, """{"attr":["mpaas_theme2"]}""")
        assertTrue(AppHarness.waitFor { page()?.appId == "mpaas_theme2" && Home.state.devices[0]["mpass_url"] == "mpaas_theme2" })
        assertEquals("mpaas_theme2", Home.panelOnNextStart("Desk lamp"))
    }

    /** A BLE lamp's panel: its set and state requests reach the lamp over BLE, its answers reach the page. */
    @Test
    fun blePanelReachesTheDeviceOverBle() {
        Home.state.addDevice(Home.uid, Home.BLE, "pid001", name = "Bed lamp")
        openPanel("Bed lamp", Home.BLE, launch = true)
        val lamp = AppHarness.ble

        call(2, """{"attr":[1],"data":{"1":255}}""")
        assertTrue(AppHarness.waitFor { lamp.attributes[1] == 1 && answer(3)?.getJSONObject("msg")?.getJSONObject("data")?.getIntValue("1") == 1 })
        lamp.attributes[4] = 40 // turned down on the lamp itself
        call(1, """{"attr":[4]}""")
        assertTrue(AppHarness.waitFor { answer(2)?.getJSONObject("msg")?.getJSONObject("data")?.getIntValue("4") == 40 })
    }

    /** Touch feedback (100) vibrates the phone for 50 ms, unless vibration is off in the settings. */
    @Test
    fun touchFeedbackVibrates() {
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        Home.openMain()
        Home.await { "Desk lamp" in Home.rows() }
        Home.row("Desk lamp").performClick()
        assertTrue(AppHarness.waitFor { page() != null })
        val vibrator = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

        Repository.globalRepository.setShock(false)
        call(100, "{}")
        assertEquals(0L, vibrator.milliseconds)
        Repository.globalRepository.setShock(true)
        call(100, "{}")
        assertEquals(50L, vibrator.milliseconds)
    }

    /** An open-mini-app request (102) without params opens the device's page with an empty query. */
    @Test
    fun openMiniAppWithoutParamsOpensThePage() {
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        openPanel("Desk lamp", Home.WIFI)
        call(102, """{"deviceId":"${Home.WIFI}","mpaasUrl":"mpaas_other"}""")
        assertTrue(AppHarness.waitFor { page()?.appId == "mpaas_other" })
        assertEquals("", page()!!.params.getString("query"))
    }
}
