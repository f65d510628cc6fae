package com.mivirix.app.scenes

import app.oupespower.app.R
import com.mivirix.app.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rooms from the home's select dialog: list, add, move a device in; all through the server. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun addARoomAndMoveADeviceIntoIt() {
        val s = Home1.state
        Home1.open()
        Home1.click(R.id.index_change_list)
        Home1.click(R.id.index_select_room)
        Home1.next()
        Home1.click(R.id.head_right_text)
        val add = Home1.next()
        Home1.type(R.id.room_setting_name, "Attic")
        Home1.click(R.id.btn_confirm)
        assertTrue(AppHarness.waitFor { s.rooms.any { it["name"] == "Attic" } && add.isFinishing })
        val roomId = s.rooms[0]["room_id"]

        // the list shows the new room; its settings move the Wi-Fi lamp in
        assertTrue(AppHarness.waitFor { Home1.shows("Attic") })
        Home1.inRow("Attic").performClick()
        Home1.next()
        Home1.inRow("Desk lamp", R.id.item_room_setting_device_left).performClick()
        Home1.click(R.id.head_right_text)
        assertTrue(AppHarness.waitFor { s.devices.first { it["device_id"] == Home1.WIFI }["room_id"] == roomId })
        assertEquals(null, s.devices.first { it["device_id"] == Home1.BLE }["room_id"])
        // the home shows the room's tab
        assertTrue(AppHarness.waitFor { Home1.shows("Attic") })
    }
}
