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

/** Groups: created from two lamps of one product, renamed from the group panel's settings, deleted. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun createRenameAndDeleteAGroup() {
        val s = Home1.state
        s.addDevice(Home1.uid, "b100000000000000000a", "pid001", name = "Hall lamp")
        Home1.open()
        Home1.click(R.id.index_change_list)
        Home1.click(R.id.index_select_group)
        val add = Home1.next()
        Home1.inRow("Bed lamp", R.id.group_device_list_switch).performClick()
        Home1.inRow("Hall lamp", R.id.group_device_list_switch).performClick()
        Home1.click(R.id.head_right_text)
        Home1.type(R.id.edit_dialog_input, "Bedroom")
        Home1.click(R.id.edit_dialog_right)
        assertTrue(AppHarness.waitFor { s.groups.size == 1 && add.isFinishing })
        assertEquals(listOf(Home1.BLE, "b100000000000000000a").sorted(), s.groups[0].getJSONArray("_devices").map { it.toString() }.sorted())

        // the group's tile opens its panel; the panel's settings rename it
        assertTrue(AppHarness.waitFor { Home1.shows("Bedroom") })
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
}
