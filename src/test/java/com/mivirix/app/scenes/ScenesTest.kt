package com.mivirix.app.scenes

import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppHarness
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.lan.udp.UdpConstant
import com.mivirix.stub.device.StandInWifiDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scenes: created with a lamp set through its scene panel, run (the stand-in lamp follows), deleted; one of two lamps saved with an entry each. */
@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun createRunAndDeleteAScene() {
        val s = Home1.state
        val lamp = AppHarness.lan.devices[0]
        Home1.open(online = true)
        openPicker()
        // the lamp's scene panel (mPaaS stand-in) saves its setting and picks the lamp
        Home1.inRow("Desk lamp", R.id.card_con).performClick()
        Home1.panelTitle().findViewById<android.view.View>(R.id.save_tv).performClick()
        AppHarness.find<android.view.View>(R.id.head_back)!!.performClick()
        saveAs("Evening")
        assertTrue(AppHarness.waitFor(20000) { s.scenes.size == 1 })
        val point = s.scenes[0].getJSONArray("device_endpoint").getJSONObject(0)
        assertEquals(Home1.WIFI, point["device_id"])

        // running it sets the lamp as it was saved (off)
        lamp.attributes["1"] = 1
        assertTrue(AppHarness.waitFor { Home1.shows("Evening") })
        Home1.inRow("Evening").performClick()
        assertTrue("${lamp.received}", AppHarness.waitFor { lamp.attributes.getIntValue("1") == 0 })

        Home1.inRow("Evening").performLongClick()
        Home1.click(R.id.temple_right_btn)
        assertTrue(AppHarness.waitFor { s.scenes.isEmpty() && !Home1.shows("Evening") })
    }

    @Test
    fun aSceneOfTwoLampsIsSavedWithOneEntryEach() {
        val s = Home1.state
        val hall = "wifi00000002"
        AppHarness.lan.devices += StandInWifiDevice(hall, UdpConstant.UDP_BOARDCAST_ADDRESS.replaceAfterLast('.', "3"), "pid002", mac = "aabbccddee02").start()
        s.addDevice(Home1.uid, hall, "pid002", name = "Hall lamp")
        Home1.open(online = true)
        assertTrue(AppHarness.waitFor { DeviceManage.findDeviceById(hall)?.checkOnline == 1 })
        openPicker()
        Home1.inRow("Desk lamp", R.id.index_device_switch).performClick()
        Home1.inRow("Hall lamp", R.id.index_device_switch).performClick()
        AppHarness.find<android.view.View>(R.id.head_back)!!.performClick()
        Home1.back()
        assertTrue(AppHarness.waitFor { Home1.shows("Desk lamp") && Home1.shows("Hall lamp") })
        // each lamp answers the save's query twice at once, over the LAN and over the relay, on their own threads
        saveAs("Both")
        assertTrue(AppHarness.waitFor(20000) { s.scenes.size == 1 })
        assertEquals(listOf(Home1.WIFI, hall), s.scenes[0].getJSONArray("device_endpoint").map { (it as JSONObject)["device_id"] }.sortedBy { it.toString() })
    }

    /** The device picker of a new scene, from the home's scene tab. */
    private fun openPicker() {
        Home1.click(R.id.scene_tab)
        Home1.click(R.id.index_add_device)
        Home1.next()
        Home1.click(R.id.scene_add_all_group_device)
        Home1.next()
    }

    /** Names the new scene and saves it. */
    private fun saveAs(name: String) {
        Home1.click(R.id.scene_name_con)
        Home1.type(R.id.edit_dialog_input, name)
        Home1.click(R.id.edit_dialog_right)
        Home1.click(R.id.scene_save)
    }
}
