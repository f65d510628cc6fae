package com.mivirix.app.scenes

import android.widget.CompoundButton
import android.widget.ImageView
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
import org.robolectric.Shadows.shadowOf

/** Automations: listed on the home's third tab, switched off, opened and saved, deleted; all through the server. */
@RunWith(RobolectricTestRunner::class)
class AutoTest {
    /**
     * Home1.start gives each test a fresh state with the Bed lamp (BLE) and Desk lamp (WIFI) and
     * an empty automation draft.
     */
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun listSwitchEditAndDeleteAnAutomation() {
        // s is the live server state, and missions added to it before open are what the automation
        // tab loads.
        val s = Home1.state
        // One device condition on the BLE lamp and one action, target 1, on the Wi-Fi lamp with
        // payload {"1":255}. switch 1 is the starting state the row switch must turn to 0, and the
        // row summary checked below is expected to read one condition and one action.
        s.missions.add(JSONObject().fluentPut("mission_id", 501).fluentPut("name", "Lamp with the bed lamp").fluentPut("switch", 1)
            .fluentPut("fullfill", 0).fluentPut("_owner", Home1.uid)
            .fluentPut("conditions", JSONArray().fluentAdd(JSONObject().fluentPut("cnd_type", 0).fluentPut("condition", "1_eq").fluentPut("value", "255").fluentPut("device_id", Home1.BLE)))
            .fluentPut("directions", JSONArray().fluentAdd(JSONObject().fluentPut("target", 1).fluentPut("target_id", Home1.WIFI).fluentPut("payload", "{\"1\":255}"))))
        Home1.open()
        // auto_tab selects the automation tab, index 2 of the home's tabs, as HomeTest asserts.
        Home1.click(R.id.auto_tab)
        assertTrue(AppHarness.waitFor { Home1.shows("Lamp with the bed lamp") && Home1.shows("1 conditions, 1 actions") })

        (Home1.inRow("Lamp with the bed lamp", R.id.auto_switch) as CompoundButton).performClick()
        // The switch is checked on the server, so the mission's switch must change from 1 to 0,
        // not just the widget.
        assertTrue(AppHarness.waitFor { s.missions[0].getIntValue("switch") == 0 })

        // opened, the condition and the action are shown; saving sends them back as they were
        Home1.inRow("Lamp with the bed lamp").performClick()
        // Kept so the test can later wait for this info page to finish after saving.
        val info = Home1.next()
        // Only the action targeting WIFI names the Desk lamp, so its text shows that the
        // directions were loaded into the page.
        assertTrue(AppHarness.waitFor { Home1.shows("Desk lamp") })
        Home1.click(R.id.head_save)
        // The page finishes once the save is done, so the stored mission is read only after this.
        assertTrue(AppHarness.waitFor { info.isFinishing })
        val m = s.missions[0]
        assertEquals("1_eq", m.getJSONArray("conditions").getJSONObject(0)["condition"])
        // The payload is a JSON string inside the direction, so it is parsed again, and 255 under
        // key "1" must come back unchanged.
        assertEquals(255, JSONObject.parseObject(m.getJSONArray("directions").getJSONObject(0).getString("payload")).getIntValue("1"))

        // A long press asks for deletion, and temple_right_btn confirms it. The row must then go
        // from the list as well as from the server's missions.
        Home1.inRow("Lamp with the bed lamp").performLongClick()
        Home1.click(R.id.temple_right_btn)
        assertTrue(AppHarness.waitFor { s.missions.isEmpty() && !Home1.shows("Lamp with the bed lamp") })
    }

    @Test
    fun createAnAutomationFromADeviceConditionAndASceneAction() {
        val s = Home1.state
        // The product's _conditions feed the device-condition picker: one key, Power, with 1_on
        // and 1_off. Picking Off below must save as 1_off.
        s.product("pid001")!!["_conditions"] = JSONArray.parse("""[{"key_name":"Power","value_type":1,"conditions":[
            {"condition":"1_on","name":"On","value_type":1},{"condition":"1_off","name":"Off","value_type":1}]}]""")
        // The scene id is a string, and the saved direction must carry the same "77".
        s.scenes.add(JSONObject().fluentPut("scene_id", "77").fluentPut("scene_name", "Night").fluentPut("_owner", Home1.uid))
        Home1.open()
        Home1.click(R.id.auto_tab)
        // On the automation tab, index_add_device opens the create page, kept to wait for it to
        // finish.
        Home1.click(R.id.index_add_device)
        val create = Home1.next()
        // condition: the bed lamp turned off
        Home1.click(R.id.add_condition)
        // Each tap that opens a page is followed by next: first the device list, then the device's
        // keys, then that key's conditions.
        Home1.click(R.id.tv_condition_device)
        Home1.next()
        Home1.inRow("Bed lamp").performClick()
        Home1.next()
        Home1.inRow("Power").performClick()
        Home1.next()
        Home1.inRow("Off").performClick()
        // next_page hands the pick back, and back resumes the create page. The shown text joins
        // device name, key name and condition name.
        Home1.click(R.id.next_page)
        Home1.back()
        assertTrue(AppHarness.waitFor { Home1.shows("Bed lamp Power:Off") })
        // action: the scene; all conditions must hold
        Home1.click(R.id.add_action)
        Home1.click(R.id.action_scenecontrol)
        Home1.next()
        Home1.inRow("Night").performClick()
        Home1.click(R.id.next)
        Home1.back()
        assertTrue(AppHarness.waitFor { Home1.shows("Night") })
        // add_cop then tv_and set how the conditions combine, and the saved mission's fullfill is
        // then "1".
        Home1.click(R.id.add_cop)
        Home1.click(R.id.tv_and)
        Home1.click(R.id.save)
        // Both must hold: the mission is stored and the create page has finished.
        assertTrue(AppHarness.waitFor { s.missions.size == 1 && create.isFinishing })
        val m = s.missions[0]
        // The name defaults to the condition's text. fullfill is stored as the string "1", so it
        // is compared with a string.
        assertEquals(listOf("Bed lamp Power:Off", "1"), listOf(m["name"], m["fullfill"]))
        // cnd_type 0 is a device condition. An on/off condition saves no value, so value is null,
        // unlike the seeded 1_eq with "255".
        assertEquals(listOf(0, "1_off", Home1.BLE, null), m.getJSONArray("conditions").getJSONObject(0).let { c -> listOf("cnd_type", "condition", "device_id", "value").map { c[it] } })
        // A scene action is target 3 with the scene's id as target_id.
        assertEquals(listOf(3, "77"), m.getJSONArray("directions").getJSONObject(0).let { listOf(it["target"], it["target_id"]) })
        // Back on the home, the new automation's row shows its name and its counts.
        Home1.back()
        assertTrue(AppHarness.waitFor { Home1.shows("Bed lamp Power:Off") && Home1.shows("1 conditions, 1 actions") })
    }

    @Test
    fun aWeatherConditionIsPickedOnItsFirstTap() {
        Home1.open()
        Home1.click(R.id.auto_tab)
        Home1.click(R.id.index_add_device)
        Home1.next()
        Home1.click(R.id.add_condition)
        // The weather entry opens a page listing weather kinds, and choosing Weather opens the
        // list of its values.
        Home1.click(R.id.tv_condition_weather)
        Home1.next()
        Home1.inRow("Weather").performClick()
        Home1.next()
        // no weather is picked yet: the first tap marks its row
        Home1.inRow("Sunny").performClick()
        // The tick is read from the check image's drawable. Robolectric's shadow gives the
        // resource it was created from, so the selected flag can be matched by id.
        val check = Home1.inRow("Sunny", R.id.check_image) as ImageView
        assertTrue(AppHarness.waitFor { Home1.shows("Sunny") && shadowOf(check.drawable).createdFromResId == R.mipmap.app_check_flag25_blue_selected })
    }

    @Test
    fun untickingTheSceneOfAnAutomationKeepsItsDeviceAction() {
        val s = Home1.state
        s.scenes.add(JSONObject().fluentPut("scene_id", "77").fluentPut("scene_name", "Night").fluentPut("_owner", Home1.uid))
        // Evening has two directions: the Wi-Fi lamp, target 1, and the Night scene, target 3 with
        // "77".
        s.missions.add(JSONObject().fluentPut("mission_id", 502).fluentPut("name", "Evening").fluentPut("switch", 1)
            .fluentPut("fullfill", 0).fluentPut("_owner", Home1.uid)
            .fluentPut("conditions", JSONArray().fluentAdd(JSONObject().fluentPut("cnd_type", 0).fluentPut("condition", "1_eq").fluentPut("value", "255").fluentPut("device_id", Home1.BLE)))
            .fluentPut("directions", JSONArray().fluentAdd(JSONObject().fluentPut("target", 1).fluentPut("target_id", Home1.WIFI).fluentPut("payload", "{\"1\":255}"))
                .fluentAdd(JSONObject().fluentPut("target", 3).fluentPut("target_id", "77").fluentPut("payload", "{}"))))
        Home1.open()
        Home1.click(R.id.auto_tab)
        // In the info page, the Night action row opens the scene picker. Tapping Night there
        // unticks it, next hands the pick back, and back resumes the info page.
        Home1.inRow("Evening").performClick()
        val info = Home1.next()
        Home1.inRow("Night").performClick()
        Home1.next()
        Home1.inRow("Night").performClick()
        Home1.click(R.id.next)
        Home1.back()
        Home1.click(R.id.head_save)
        assertTrue(AppHarness.waitFor { info.isFinishing })
        // Only the device action may remain after saving, with its target and target_id unchanged.
        assertEquals(listOf(listOf(1, Home1.WIFI)), s.missions[0].getJSONArray("directions").map { (it as JSONObject).let { d -> listOf(d["target"], d["target_id"]) } })
    }

    @Test
    fun anAnyConditionAutomationSavedUntouchedStaysAny() {
        val s = Home1.state
        s.missions.add(JSONObject().fluentPut("mission_id", 503).fluentPut("name", "Either lamp").fluentPut("switch", 1)
            .fluentPut("fullfill", 1).fluentPut("_owner", Home1.uid)
            .fluentPut("conditions", JSONArray().fluentAdd(JSONObject().fluentPut("cnd_type", 0).fluentPut("condition", "1_eq").fluentPut("value", "255").fluentPut("device_id", Home1.BLE)))
            .fluentPut("directions", JSONArray().fluentAdd(JSONObject().fluentPut("target", 1).fluentPut("target_id", Home1.WIFI).fluentPut("payload", "{\"1\":255}"))))
        Home1.open()
        Home1.click(R.id.auto_tab)
        Home1.inRow("Either lamp").performClick()
        val info = Home1.next()
        Home1.click(R.id.head_save)
        assertTrue(AppHarness.waitFor { info.isFinishing })
        // Opened and saved without edits, a mission with fullfill 1 must still be stored with 1.
        assertEquals(1, s.missions[0].getIntValue("fullfill"))
    }
}
