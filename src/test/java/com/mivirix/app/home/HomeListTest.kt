package com.mivirix.app.home

import app.oupespower.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.android.material.tabs.TabLayout
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.repository.Repository
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.TcpLocalhostAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home list: the user's devices and groups, online first then newest bound; refresh; long-press delete. */
@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    @Test
    fun listsOnlineFirstThenNewestRefreshesAndDeletes() {
        val s = Home.state
        s.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        s.addDevice(Home.uid, "b100000000000000000a", "pid001", name = "Porch light")
        s.addDevice(Home.uid, "b200000000000000000b", "pid001", name = "Hall light")
        s.groups.add(JSONObject().fluentPut("device_group_id", "7001").fluentPut("device_group_name", "Hall lights")
            .fluentPut("produce_id", "pid001").fluentPut("bind_timestamp", s.now()).fluentPut("_owner", Home.uid)
            .fluentPut("_devices", JSONArray(listOf("b100000000000000000a", "b200000000000000000b"))))
        Home.openMain()
        Home.await { Home.rows().size == 4 }
        Home.search()
        // a pull draws the list again: online first (the group, then the Wi-Fi device that answered the LAN
        // search), each part newest first; a device bound elsewhere meanwhile shows too
        s.addDevice(Home.uid, "b300000000000000000c", "pid001", name = "Garage light")
        Home.await(15000) { DeviceManage.findDeviceById(Home.WIFI)?.checkOnline == 1 }
        Home.pull()
        Home.await { "Garage light" in Home.rows() }
        assertEquals(listOf("Hall lights", "Desk lamp", "Garage light", "Hall light", "Porch light"), Home.rows())

        // long press, confirm: the server forgets the group, then the device, and the list drops them
        for ((name, gone) in listOf<Pair<String, () -> Boolean>>(
            "Hall lights" to { s.groups.isEmpty() },
            "Porch light" to { s.devices.first { it["device_name"] == "Porch light" }["_owner"] == null })) {
            Home.row(name).performLongClick()
            Home.click(R.id.temple_right_btn)
            assertTrue(name, AppHarness.waitFor { gone() && name !in Home.rows() })
        }
        assertTrue("Garage light" in Home.rows())
        // the offline BLE device is remembered, to be reset when it is next in range
        assertTrue(Repository.getSyncBleDeviceOfflineMMKV()?.getString("device_b100000000000000000a", null) != null)
    }

    /**
     * MainActivity1's drawer on a lamp's card shows the level the lamp reports, which comes on a thread of the relay,
     * the LAN or BLE, with no crash screen; a step then reaches the lamp.
     */
    @Test
    fun drawerShowsAndStepsTheLamps() {
        val s = Home.state
        s.products.forEach { it.fluentPut("device_type_code", "01").fluentPut("dpid", JSONArray(listOf(1, 4, 3, 5))) }
        s.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        s.addDevice(Home.uid, Home.BLE, "pid001", name = "Bed lamp")
        // the Wi-Fi lamp's LAN port is shut at first: it answers through the relay alone
        val wifi = AppHarness.lan.devices.first().apply { stop() }
        Home.openMain1()
        Home.search()
        AppHarness.find<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.smart_refresh)!!.autoRefresh() // a pull connects the BLE lamp
        Home.await(20000) { listOf(Home.WIFI, Home.BLE).all { DeviceManage.findDeviceById(it)?.checkOnline == 1 } }
        fun drawer(name: String, plus: Int, level: () -> Int) {
            AppHarness.waitFor(700) { false }
            val shown = level()
            // answers are delivered under NetApi's lock: held here, the lamp's comes once the drawer is laid out
            synchronized(NetApi) {
                Home.inCard(name, R.id.index_device_drawer).performClick()
                AppHarness.waitFor { AppHarness.find<android.view.View>(plus)?.rootView?.parent?.isLayoutRequested == false }
            }
            // the lamp's level shows (510 is step 51), then a step up reaches the lamp
            assertTrue(name, AppHarness.waitFor { "${shown / 10}" in AppHarness.visibleTexts() })
            Home.click(plus)
            assertTrue(name, AppHarness.waitFor { level() == shown + 10 })
        }
        wifi.attributes["4"] = 510
        drawer("Desk lamp", R.id.iv_brightness_increase) { wifi.attributes.getIntValue("4") }
        // then on the LAN alone: its port open, and the relay no longer knows it
        wifi.start()
        AppHarness.lan.devices -= wifi
        wifi.attributes["4"] = 700
        drawer("Desk lamp", R.id.iv_brightness_increase) { wifi.attributes.getIntValue("4") }
        AppHarness.lan.devices += wifi
        AppHarness.ble.attributes[4] = 510
        drawer("Bed lamp", R.id.iv_ble_brightness_increase) { AppHarness.ble.attributes[4]!! }
        val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        assertEquals(null, generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className?.endsWith("CrashActivity") == true })
    }

    /**
     * A Wi-Fi lamp that reports no warmth (attribute "3"): the warm/cold page of its drawer asks it through the relay
     * and the LAN, and its answers, delivered on the reader threads, bring no crash screen; the drawer stays.
     */
    @Test
    fun drawerWarmthPageTakesALampThatReportsNoWarmth() {
        val s = Home.state
        s.products.forEach { it.fluentPut("device_type_code", "01").fluentPut("dpid", JSONArray(listOf(1, 4, 3, 5))) }
        s.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        val wifi = AppHarness.lan.devices.first().apply { attributes["4"] = 510 } // power and brightness only
        val main = Home.openMain1()
        Home.await { DeviceManage.findDeviceById(Home.WIFI) != null }
        Home.search() // the listed lamp is heard on the LAN, where the pages reach it too
        Home.await { (DeviceManage.findDeviceById(Home.WIFI) as? TcpLocalhostAction)?.localhostTcpIpAddress == wifi.ip }
        fun asked() = wifi.received.count { JSONObject.parseObject(it).getIntValue("cmd") == 2 }
        val before = asked()
        val heard = java.util.concurrent.CopyOnWriteArraySet<String>() // the paths the lamp's state reports came by
        // answers are delivered under NetApi's lock: held here, they come once both pages listen, and to these last
        synchronized(NetApi) {
            Home.inCard("Desk lamp", R.id.index_device_drawer).performClick()
            AppHarness.waitFor { AppHarness.find<TabLayout>(R.id.tabLayout) != null }
            AppHarness.find<TabLayout>(R.id.tabLayout)!!.getTabAt(1)!!.select() // the warm/cold tab
            assertTrue(AppHarness.waitFor { asked() == before + 2 }) // by the brightness page, then the warm/cold page
            NetApi.addServerSendMessageToClientListener(main.lifecycle, Home.WIFI) { m, _ -> if ("\"cmd\":2" in m["message"].orEmpty()) heard += "relay" }
            NetApi.addWifiDeviceSendMessageToClientListener(main.lifecycle, Home.WIFI) { j, _ -> if (j.getIntValue("cmd") == 2) heard += "LAN" }
        }
        AppHarness.waitFor { heard.size == 2 }
        val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        assertEquals(null, generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className?.endsWith("CrashActivity") == true })
        assertEquals(setOf("relay", "LAN"), heard)
        assertTrue(AppHarness.find<android.view.View>(R.id.text_warmAndCold) != null)
    }
}
