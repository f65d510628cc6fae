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

/** Scenes: created with a lamp set through its scene panel, run (the stand-in lamp follows), deleted. */
@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun createRunAndDeleteAScene() {
        val s = Home1.state
        val lamp = AppHarness.lan.devices[0]
        Home1.open(online = true)
        Home1.click(R.id.scene_tab)
        Home1.click(R.id.index_add_device)
        Home1.next()
        Home1.click(R.id.scene_add_all_group_device)
        Home1.next()
        // the lamp's scene panel (mPaaS stand-in) saves its setting and picks the lamp
        Home1.inRow("Desk lamp", R.id.card_con).performClick()
        Home1.panelTitle().findViewById<android.view.View>(R.id.save_tv).performClick()
        AppHarness.find<android.view.View>(R.id.head_back)!!.performClick()
        Home1.click(R.id.scene_name_con)
        Home1.type(R.id.edit_dialog_input, "Evening")
        Home1.click(R.id.edit_dialog_right)
        Home1.click(R.id.scene_save)
        assertTrue(AppHarness.waitFor(20000) { s.scenes.size == 1 })
        val point = s.scenes[0].getJSONArray("device_endpoint").getJSONObject(0)
        assertEquals(Home1.WIFI, point["device_id"])

        // running it sets the lamp as it was saved (off)
        lamp.attributes["1"] = 255
        assertTrue(AppHarness.waitFor { Home1.shows("Evening") })
        Home1.inRow("Evening").performClick()
        assertTrue("${lamp.received}", AppHarness.waitFor { lamp.attributes.getIntValue("1") == 0 })

        Home1.inRow("Evening").performLongClick()
        Home1.click(R.id.temple_right_btn)
        assertTrue(AppHarness.waitFor { s.scenes.isEmpty() && !Home1.shows("Evening") })
    }
}
