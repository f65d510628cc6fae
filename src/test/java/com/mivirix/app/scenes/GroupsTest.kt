/*
 * Groups are made and changed through the home's pages and the group panel's settings, always
 * checked against Home1.state.groups. Where the app also holds the group in memory, DeviceManage
 * is checked too. A group's tile opens a mini-program panel, and Home1.panelTitle finds its title
 * bar so options1 can open the settings page. Fixed waits of 300 ms give the panel time to open
 * before its title bar is read.
 */
package com.mivirix.app.scenes

import android.content.pm.ShortcutManager
import android.widget.TextView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.net.device.DeviceManage
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import com.mivirix.app.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups: created from two lamps of one product, renamed from the group panel's settings, deleted. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun createRenameAndDeleteAGroup() {
        val s = Home1.state
        // A second pid001 lamp, so two lamps of one product can be grouped.
        s.addDevice(Home1.uid, "b100000000000000000a", "pid001", name = "Hall lamp")
        Home1.open()
        // The select dialog's group entry opens the page listing devices to group.
        Home1.click(R.id.index_change_list)
        Home1.click(R.id.index_select_group)
        val add = Home1.next()
        Home1.inRow("Bed lamp", R.id.group_device_list_switch).performClick()
        Home1.inRow("Hall lamp", R.id.group_device_list_switch).performClick()
        // head_right_text asks for a name in a dialog, and edit_dialog_right confirms it.
        Home1.click(R.id.head_right_text)
        Home1.type(R.id.edit_dialog_input, "Bedroom")
        Home1.click(R.id.edit_dialog_right)
        assertTrue(AppHarness.waitFor { s.groups.size == 1 && add.isFinishing })
        // Both ids are sorted before comparing, since the order in _devices is not fixed.
        assertEquals(listOf(Home1.BLE, "b100000000000000000a").sorted(), s.groups[0].getJSONArray("_devices").map { it.toString() }.sorted())

        // the group's tile opens its panel; the panel's settings rename it
        assertTrue(AppHarness.waitFor { Home1.shows("Bedroom") })
        // card_con is the tile's clickable part. The 300 ms wait gives the panel time to open.
        Home1.inRow("Bedroom", R.id.card_con).performClick()
        AppHarness.waitFor(300) { false }
        Home1.panelTitle().findViewById<android.view.View>(R.id.options1).performClick()
        Home1.next()
        Home1.click(R.id.group_edit)
        Home1.next()
        Home1.click(R.id.group_name_con)
        Home1.type(R.id.edit_dialog_input, "Bedroom lights")
        Home1.click(R.id.edit_dialog_right)
        assertTrue(AppHarness.waitFor { s.groups[0]["device_group_name"] == "Bedroom lights" })

        Home1.click(R.id.group_delete)
        Home1.click(R.id.temple_right_btn)
        assertTrue(AppHarness.waitFor { s.groups.isEmpty() })
    }

    @Test
    fun changeAGroupsMembersAndPinItsShortcut() {
        val s = Home1.state
        // Two more pid001 lamps, so membership can be changed within one product.
        for ((id, name) in listOf("b100000000000000000a" to "Hall lamp", "b200000000000000000a" to "Porch lamp")) s.addDevice(Home1.uid, id, "pid001", name = name)
        // Group 2001 starts with the Bed lamp and the Hall lamp.
        s.groups.add(JSONObject().fluentPut("device_group_id", "2001").fluentPut("device_group_name", "Bedroom").fluentPut("produce_id", "pid001")
            .fluentPut("_owner", Home1.uid).fluentPut("_devices", JSONArray().fluentAdd(Home1.BLE).fluentAdd("b100000000000000000a")))
        // the model's icon, which the shortcut shows
        s.files["lamp.png"] = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        s.product("pid001")!!["icon"] = "${s.baseUrl}/static/files/lamp.png"
        Home1.open()
        Home1.inRow("Bedroom", R.id.card_con).performClick()
        AppHarness.waitFor(300) { false }
        Home1.panelTitle().findViewById<android.view.View>(R.id.options1).performClick()
        Home1.next()
        Home1.click(R.id.group_devices)
        val select = Home1.next()
        // Toggling the Hall lamp off and the Porch lamp on leaves the BLE lamp and the Porch lamp.
        Home1.inRow("Hall lamp", R.id.group_device_list_switch).performClick()
        Home1.inRow("Porch lamp", R.id.group_device_list_switch).performClick()
        Home1.click(R.id.head_right_text)
        val members = listOf(Home1.BLE, "b200000000000000000a")
        assertTrue(AppHarness.waitFor { select.isFinishing })
        assertEquals(members, s.groups[0].getJSONArray("_devices").map { it.toString() }.sorted())
        // The app's in-memory group must hold the same members as the server.
        assertEquals(members, (DeviceManage.findDeviceById("2001") as GroupDevice).groupDevices.map { it.deviceId }.sorted())

        Home1.back()
        // shortcut asks to pin the group, and temple_right_btn confirms it. The pinned shortcut's
        // id is the group id and its label is the group's name.
        Home1.click(R.id.shortcut)
        Home1.click(R.id.temple_right_btn)
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        assertTrue(AppHarness.waitFor { shortcuts.pinnedShortcuts.any { it.id == "2001" && it.shortLabel.toString() == "Bedroom" } })
    }

    @Test
    fun anEmptyGroupsDialogNamesItsButtonsAndDeleteTakesItOffTheServer() {
        val s = Home1.state
        // A group with an empty _devices array.
        s.groups.add(JSONObject().fluentPut("device_group_id", "2001").fluentPut("device_group_name", "Bedroom").fluentPut("produce_id", "pid001")
            .fluentPut("_owner", Home1.uid).fluentPut("_devices", JSONArray()))
        Home1.open()
        Home1.inRow("Bedroom", R.id.card_con).performClick()
        // Tapping an empty group's tile shows a dialog instead of the panel, so the test waits for
        // its right button.
        assertTrue(AppHarness.waitFor { Home1.find<TextView>(R.id.temple_right_btn) != null })
        assertEquals(listOf("This group has no devices", "Edit", "Delete"),
            listOf(R.id.dialog_message_title, R.id.temple_left_btn, R.id.temple_right_btn).map { Home1.find<TextView>(it)!!.text.toString() })
        Home1.click(R.id.temple_right_btn)
        // Deleting removes the group from the server and from DeviceManage.
        assertTrue(AppHarness.waitFor { s.groups.isEmpty() && DeviceManage.findDeviceById("2001") == null })
        // The toast must show the app's device_list_fragment_text1 string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_list_fragment_text1), ShadowToast.getTextOfLatestToast()?.toString())
        // a pull reloads the list from the server, which no longer holds the group
        s.addDevice(Home1.uid, "b100000000000000000a", "pid001", name = "Hall lamp")
        AppHarness.find<SmartRefreshLayout>(R.id.smart_refresh)!!.autoRefresh()
        assertTrue(AppHarness.waitFor { Home1.shows("Hall lamp") })
        assertFalse(Home1.shows("Bedroom"))
    }
}
