/*
 * Exercises the device, group and scene widgets by calling their data loads and their onReceive
 * with "clickAction" intents, then polling the lists their factories hold in static fields and the
 * server state in Home.state. A group's on/off is also kept on the phone through the Repository
 * group property, which the list shows and a tap updates. The second test clears the server's
 * tokens before a group tap and checks that neither the row nor the stored value changes.
 */
package com.mivirix.app.home

import android.content.Intent
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getControlDeviceId
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.app.lib.repository.setGroupDeviceProperty
import com.mivirix.app.ui.appWidget.device.QuickControlAppWidget
import com.mivirix.app.ui.appWidget.device.QuickControlFactory
import com.mivirix.app.ui.appWidget.group.GroupQuickControlAppWidget
import com.mivirix.app.ui.appWidget.group.GroupQuickControlFactory
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlAppWidget
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlFactory
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.net.device.DeviceManage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device, group and scene widgets list from the server (their hosts pointed at the stand-in) and switch. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    @Test
    fun widgetsListAndSwitch() {
        val s = Home.state
        val app = RuntimeEnvironment.getApplication()
        s.addDevice(Home.uid, Home.BLE, "pid001", name = "BLE lamp")
        s.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        // The BLE lamp's server state is online with attribute 1 set, which the device widget must
        // show as switch "1" and online.
        s.deviceStates[Home.BLE] = JSONObject().fluentPut("online", true).fluentPut("1", 1)
        // The group holds only the BLE lamp, so switching the group is seen as that lamp's server
        // state changing.
        s.groups.add(JSONObject().fluentPut("device_group_id", "7001").fluentPut("device_group_name", "Hall lights")
            .fluentPut("produce_id", "pid001").fluentPut("_owner", Home.uid).fluentPut("_devices", JSONArray(listOf(Home.BLE))))
        // The scene's endpoint sets attribute 1 on the Wi-Fi lamp; its payload is a JSON string,
        // not an object.
        s.scenes.add(JSONObject().fluentPut("scene_id", "9001").fluentPut("scene_name", "Evening").fluentPut("icon_code", "1").fluentPut("_owner", Home.uid)
            .fluentPut("device_endpoint", JSONArray(listOf(JSONObject().fluentPut("device_id", Home.WIFI).fluentPut("payload", "{\"1\":255}")))))

        // device widget: the user's devices with their state; a tap opens the app at that device
        QuickControlFactory(app, null).getdata(app)
        // The list is a static field filled asynchronously, so it is polled.
        assertTrue(AppHarness.waitFor { QuickControlFactory.mQuickControlList!!.any { it.name == "BLE lamp" && it.switch == "1" && it.online == true } })
        // The tap carries the device id under "content"; it must start MainActivity and leave that
        // id as the device to control.
        QuickControlAppWidget().onReceive(app, Intent("clickAction").putExtra("content", Home.BLE))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(Home.BLE, Repository.globalRepository.getControlDeviceId())

        // group widget: a tap switches the group on through the cloud
        Repository.globalRepository.setGroupDeviceProperty("7001", JSONObject().fluentPut("1", 0))
        // The stored group property was just set to 1 = 0, so the row must show switch "0".
        GroupQuickControlAppWidget().getdata(app)
        assertTrue(AppHarness.waitFor { GroupQuickControlFactory.mList!!.any { it.name == "Hall lights" && it.switch == "0" } })
        // The switch extra carries the current state, "0"; the tap should turn the group on, so
        // the lamp's server state becomes 1 while the row and the stored property hold 255.
        GroupQuickControlAppWidget().onReceive(app, Intent("clickAction").putExtra("deviceID", "7001").putExtra("switch", "0"))
        assertTrue(AppHarness.waitFor { s.deviceStates[Home.BLE]!!.getIntValue("1") == 1 && GroupQuickControlFactory.mList!![0].switch == "255" })
        assertEquals(255, Repository.globalRepository.getGroupDeviceProperty("7001").getIntValue("1"))

        // scene widget: a tap runs the scene on the app's devices
        Home.openMain()
        // A scene runs only on devices the app has loaded, so the main screen must first list the
        // Wi-Fi lamp.
        assertTrue(AppHarness.waitFor { DeviceManage.findDeviceById(Home.WIFI) != null })
        SceneQuickControlAppWidget().getdata(app)
        assertTrue(AppHarness.waitFor { SceneQuickControlFactory.sceneList.any { it.sceneName == "Evening" } })
        SceneQuickControlAppWidget().onReceive(app, Intent("clickAction").putExtra("sceneID", "9001"))
        // The scene is checked where it lands: the Wi-Fi lamp on the LAN reports attribute 1 as 1.
        assertTrue(AppHarness.waitFor { AppHarness.lan.devices[0].attributes.getIntValue("1") == 1 })
    }

    /** A group tap the server refuses in its envelope (the login expired: ret "9", HTTP 200) leaves the row and the stored state off. */
    @Test
    fun refusedGroupTapLeavesTheGroupAsItWas() {
        val s = Home.state
        val app = RuntimeEnvironment.getApplication()
        s.addDevice(Home.uid, Home.BLE, "pid001", name = "BLE lamp")
        s.groups.add(JSONObject().fluentPut("device_group_id", "7001").fluentPut("device_group_name", "Hall lights")
            .fluentPut("produce_id", "pid001").fluentPut("_owner", Home.uid).fluentPut("_devices", JSONArray(listOf(Home.BLE))))
        // The group starts off on the phone, so any change from the refused tap would show as a
        // value other than 0.
        Repository.globalRepository.setGroupDeviceProperty("7001", JSONObject().fluentPut("1", 0))
        GroupQuickControlAppWidget().getdata(app)
        assertTrue(AppHarness.waitFor { GroupQuickControlFactory.mList!!.any { it.name == "Hall lights" && it.switch == "0" } })

        // The lock on the state keeps the clear from overlapping a request the server is handling.
        synchronized(s) { s.tokens.clear() } // signed out on the server
        GroupQuickControlAppWidget().onReceive(app, Intent("clickAction").putExtra("deviceID", "7001").putExtra("switch", "0"))
        // assertFalse on a waitFor means the condition must stay false for the whole 3 seconds:
        // neither the row nor the stored value may leave 0 in that time.
        assertFalse(AppHarness.waitFor(3000) {
            GroupQuickControlFactory.mList!![0].switch != "0" || Repository.globalRepository.getGroupDeviceProperty("7001").getIntValue("1") != 0
        })
    }
}
