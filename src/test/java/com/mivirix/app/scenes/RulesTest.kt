/*
 * Plain checks of the parsers and validators in AutoUtils and the lib utilities, without opening
 * any page. AutoUtils keeps one shared automation draft: initAutoModel fills it from a MissionsPo,
 * getConditionArrays and getDirectionArrays read it back as JSON, and clearData empties it. The
 * checks on the draft therefore run in that order, and clearData comes last.
 */
package com.mivirix.app.scenes

import com.alibaba.fastjson.JSON
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.noEscapePayload
import com.mivirix.app.lib.utils.verifyAutoForm
import com.mivirix.app.lib.utils.verifyGroupName
import com.mivirix.app.lib.utils.verifyRoomName
import com.mivirix.app.lib.utils.verifySceneName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the scene, automation, room and group jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun sceneJsonFromTheServer() {
        val po = JSON.parseObject("""{"scene_id":"9","scene_name":"Night","icon_code":"2",
            "device_endpoint":[{"device_id":"d1","payload":"{\"1\":0}"}],"device_group_endpoint":[]}""", SceneNewPo::class.java)
        assertEquals("Night", po.sceneName)
        // noEscapePayload turns the endpoint's payload back into JSON that parses, with 0 under
        // key "1".
        assertEquals(0, JSON.parseObject(po.deviceEndpoint[0].noEscapePayload()).getIntValue("1"))
        // A parsed scene is not empty, while a new SceneNewPo is.
        assertTrue(!po.isEmpty() && SceneNewPo().isEmpty())
    }

    @Test
    fun automationConditionsAndActionsGoBackAsTheyCame() {
        val m = JSON.parseObject("""{"mission_id":5,"name":"A","fullfill":1,
            "conditions":[{"cnd_type":0,"condition":"1_eq","value":"255","device_id":"d1"},
                {"cnd_type":1,"condition":"temp_lt","value":"10","location_id":"101"}],
            "directions":[{"target":3,"target_id":"9","payload":"{}"},{"target":1,"target_id":"d1","payload":"{\"1\":0}"}]}""", MissionsPo::class.java)
        // Loads the mission into AutoUtils' shared draft, which every read below uses.
        AutoUtils.initAutoModel(m)
        // a weather condition is matched with the app's weather list
        assertEquals(" Temperature:Below 10°C", AutoUtils.autoConditionModels[1].showText)
        val c = AutoUtils.getConditionArrays()
        // a device condition names its device, a weather condition its city
        assertEquals("d1", c.getJSONObject(0)["device_id"])
        // The device condition has no location_id, while the weather condition keeps its city
        // "101" and its value "10".
        assertNull(c.getJSONObject(0)["location_id"])
        assertEquals("101", c.getJSONObject(1)["location_id"])
        assertEquals("10", c.getJSONObject(1)["value"])
        val d = AutoUtils.getDirectionArrays()
        // Directions keep the server's order: the scene, target 3, then the device, target 1.
        assertEquals(listOf(3, 1), d.map { (it as com.alibaba.fastjson.JSONObject).getIntValue("target") })
        assertEquals(0, JSON.parseObject(d.getJSONObject(1).getString("payload")).getIntValue("1"))
        // verifyAutoForm returns null for a valid form. After clearData the draft has no
        // conditions, so it returns a message.
        assertNull(verifyAutoForm("A", c, d))
        AutoUtils.clearData()
        assertNotNull(verifyAutoForm("A", AutoUtils.getConditionArrays(), d))
    }

    @Test
    fun namesOfRoomsGroupsAndScenes() {
        // Each validator accepts "Kitchen" and rejects a blank name and a name of 21 characters.
        for (verify in listOf(::verifyRoomName, ::verifyGroupName, ::verifySceneName)) {
            assertNull(verify("Kitchen"))
            assertNotNull(verify(" "))
            assertNotNull(verify("x".repeat(21)))
        }
    }
}
