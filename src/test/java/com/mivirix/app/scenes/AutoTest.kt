package com.mivirix.app.scenes

import android.widget.CompoundButton
import app.oupespower.app.R
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Automations: listed on the home's third tab, switched off, opened and saved, deleted; all through the server. */
@RunWith(RobolectricTestRunner::class)
class AutoTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun listSwitchEditAndDeleteAnAutomation() {
        val s = Home1.state
        s.missions.add(JSONObject().fluentPut("mission_id", 501).fluentPut("name", "Lamp with the bed lamp").fluentPut("switch", 1)
            .fluentPut("fullfill", 0).fluentPut("_owner", Home1.uid)
            .fluentPut("conditions", JSONArray().fluentAdd(JSONObject().fluentPut("cnd_type", 0).fluentPut("condition", "1_eq").fluentPut("value", "255").fluentPut("device_id", Home1.BLE)))
            .fluentPut("directions", JSONArray().fluentAdd(JSONObject().fluentPut("target", 1).fluentPut("target_id", Home1.WIFI).fluentPut("payload", "{\"1\":255}"))))
        Home1.open()
        Home1.click(R.id.auto_tab)
        assertTrue(AppHarness.waitFor { Home1.shows("Lamp with the bed lamp") && Home1.shows("1 conditions, 1 actions") })

        (Home1.inRow("Lamp with the bed lamp", R.id.auto_switch) as CompoundButton).performClick()
        assertTrue(AppHarness.waitFor { s.missions[0].getIntValue("switch") == 0 })

        // opened, the condition and the action are shown; saving sends them back as they were
        Home1.inRow("Lamp with the bed lamp").performClick()
        val info = Home1.next()
        assertTrue(Home1.shows("Desk lamp"))
        Home1.click(R.id.head_save)
        assertTrue(AppHarness.waitFor { info.isFinishing })
        val m = s.missions[0]
        assertEquals("1_eq", m.getJSONArray("conditions").getJSONObject(0)["condition"])
        assertEquals(255, JSONObject.parseObject(m.getJSONArray("directions").getJSONObject(0).getString("payload")).getIntValue("1"))

        Home1.inRow("Lamp with the bed lamp").performLongClick()
        Home1.click(R.id.temple_right_btn)
        assertTrue(AppHarness.waitFor { s.missions.isEmpty() && !Home1.shows("Lamp with the bed lamp") })
    }
}
