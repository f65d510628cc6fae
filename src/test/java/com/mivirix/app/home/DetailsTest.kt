package com.mivirix.app.home

import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.service.H5Service
import com.mivirix.app.AppHarness
import com.mivirix.app.lib.repository.cache.BleThirdDeviceCache
import com.mivirix.app.lib.repository.getBleThirdDevice
import com.mivirix.app.lib.repository.setBleThirdDevice
import com.mivirix.app.ui.page.device.ThirdBleDeviceDetailsFragment
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.app.ui.page.device.DeviceDetailsFragment
import com.mivirix.net.device.DeviceManage
import com.mpaas.framework.adapter.api.MPFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A device's details, opened from its panel: rename, share code, shortcut, firmware version, delete. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    /**
     * A getter, so each use reads the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Home.start()

    @After
    fun tearDown() = Home.stop()

    private fun jump(): JumpActivity = Home.jump()

    /**
     * Every step here acts on the same details activity, so each one depends on the earlier steps
     * having finished.
     */
    @Test
    fun detailsRenameShareShortcutVersionAndDelete() {
        // The device row must exist in the cloud before the main page loads, so that the first
        // list fetch shows it.
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        Home.openMain()
        assertTrue(AppHarness.waitFor { "Desk lamp" in Home.rows() })
        Home.row("Desk lamp").performClick()
        val page = MPFramework.getExternalService<H5Service>(H5Service::class.java.name)
        assertTrue(AppHarness.waitFor { page.topH5Page?.appId == "mpaas_pid002" })
        // Type 65 is the panel request that opens the details page. The empty msg is enough for
        // it.
        page.topH5Page.sendEvent("sendCmd", JSONObject().fluentPut("type", "65").fluentPut("msg", JSONObject()))
        val details = jump()
        assertTrue(details.supportFragmentManager.findFragmentById(R.id.fragment_con) is DeviceDetailsFragment)
        assertTrue(AppHarness.waitFor { "Desk lamp" in AppHarness.visibleTexts() })

        Home.click(R.id.cl_device_name)
        AppHarness.find<EditText>(R.id.edit_dialog_input)!!.setText("Reading lamp")
        Home.click(R.id.edit_dialog_right)
        // The rename is complete only when both the server copy and the page show the new name.
        assertTrue(AppHarness.waitFor { Home.state.devices[0]["device_name"] == "Reading lamp" && "Reading lamp" in AppHarness.visibleTexts() })

        Home.click(R.id.cl_share_it)
        // The share code is drawn as a bitmap 300 pixels wide.
        assertTrue(AppHarness.waitFor { (AppHarness.find<ImageView>(R.id.iv_image)?.drawable as? BitmapDrawable)?.bitmap?.width == 300 })
        AppHarness.find<android.view.View>(R.id.ll_rq)!!.performClick()

        Home.click(R.id.cl_shortcut)
        Home.click(R.id.temple_right_btn)
        val pinned = { app.getSystemService(ShortcutManager::class.java).pinnedShortcuts }
        // The pinned shortcut is keyed by the device id and carries key_v1 set to shortCutCompact.
        assertTrue(AppHarness.waitFor { pinned().any { it.id == Home.WIFI } })
        assertEquals("shortCutCompact", pinned().first().intent!!.getStringExtra("key_v1"))

        // Waits 700 ms so that the direct performClick below falls outside the app's quick-click
        // guard. Home.click adds this wait by itself, but a raw performClick does not.
        AppHarness.waitFor(700) { false }
        details.findViewById<android.view.View>(R.id.cl_id_2).performClick()
        val info = jump()
        assertTrue(AppHarness.waitFor { info.findViewById<android.widget.TextView>(R.id.tv_firmware_version)?.text == "1.0.0" })

        AppHarness.waitFor(700) { false }
        details.findViewById<android.view.View>(R.id.cl_dev_delete).performClick()
        // Deleting clears the device's owner in the cloud; the row itself stays.
        assertTrue(AppHarness.waitFor { Home.state.devices[0]["_owner"] == null })
        // the information page of the deleted lamp, brought back from its saved state, closes
        assertTrue(AppHarness.recreatedClosesWithout(info, Home.WIFI))
    }

    /** A theme chosen on the details page is kept by the server and opens on the next start. */
    @Test
    fun themeChosenOnTheDetailsPageOpensOnTheNextStart() {
        // A second mpass entry gives the product two themes, so the theme list holds two items.
        Home.state.product("pid002")!!.getJSONArray("mpass").add(JSONObject().fluentPut("mpass_url", "mpaas_theme2").fluentPut("icon", ""))
        Home.state.addDevice(Home.uid, Home.WIFI, "pid002", name = "Desk lamp")
        // Starting through the launcher sets the app's modules up first, as a real start would.
        Home.openMain(Home.launch())
        assertTrue(AppHarness.waitFor { "Desk lamp" in Home.rows() })
        Home.row("Desk lamp").performClick()
        val page = MPFramework.getExternalService<H5Service>(H5Service::class.java.name)
        assertTrue(AppHarness.waitFor { page.topH5Page?.appId == "mpaas_pid002" })
        page.topH5Page.sendEvent("sendCmd", JSONObject().fluentPut("type", "65").fluentPut("msg", JSONObject()))
        jump()
        val themes = { AppHarness.find<RecyclerView>(R.id.rv_mini_program_theme)!! }
        assertTrue(AppHarness.waitFor { themes().adapter?.itemCount == 2 })
        // The list is given a size and laid out by hand. RecyclerView creates item views only
        // during layout, so without this no view holder exists for position 1.
        themes().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        themes().layout(0, 0, 1080, 400)
        themes().findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ll_theme).performClick()
        // The choice must reach both the server's device row and the in-memory device.
        assertTrue(AppHarness.waitFor { Home.state.devices[0]["mpass_url"] == "mpaas_theme2" && DeviceManage.findDeviceById(Home.WIFI)?.mpassUrl == "mpaas_theme2" })
        // Reopening with memory cleared shows whether the theme came back from the server rather
        // than from the cache.
        assertEquals("mpaas_theme2", Home.panelOnNextStart("Desk lamp"))
    }

    /** A third-party BLE device this phone keeps shows in MainActivity1's list; its panel's edit button opens its details. */
    @Test
    fun thirdPartyDetailsRenameAndDelete() {
        val id = "7468697264aabbccddee"
        val repository = com.mivirix.app.lib.repository.Repository.globalRepository
        // Third-party devices are kept only on the phone, tied to the signed-in user id.
        repository.setBleThirdDevice(BleThirdDeviceCache().apply {
            deviceId = id; deviceName = "Band"; produceId = "pid003"; mpaasUrl = "mpaas_band"; userId = "${Home.uid}"
        })
        Home.openMain1()
        assertTrue(AppHarness.waitFor { runCatching { Home.inCard("Band", R.id.card_con) }.isSuccess })
        Home.inCard("Band", R.id.card_con).performClick()
        val h5 = MPFramework.getExternalService<H5Service>(H5Service::class.java.name)
        assertTrue(AppHarness.waitFor { h5.topH5Page?.appId == "mpaas_band" })
        (h5.topH5Page.h5TitleBar as com.alipay.mobile.nebula.view.AbsTitleView).contentView.findViewById<android.view.View>(R.id.options1).performClick()
        val details = jump()
        assertTrue(details.supportFragmentManager.findFragmentById(R.id.fragment_con) is ThirdBleDeviceDetailsFragment)
        assertTrue(AppHarness.waitFor { "Band" in AppHarness.visibleTexts() })

        Home.click(R.id.tv_device_name)
        AppHarness.find<EditText>(R.id.edit_dialog_input)!!.setText("Wristband")
        Home.click(R.id.edit_dialog_right)
        // The rename is stored in the local repository, not in the cloud.
        assertTrue(AppHarness.waitFor { repository.getBleThirdDevice(id)?.deviceName == "Wristband" && "Wristband" in AppHarness.visibleTexts() })

        AppHarness.waitFor(700) { false }
        details.findViewById<android.view.View>(R.id.tv_device_delete).performClick()
        // Deleting removes the device from both the repository and DeviceManage. The open panel is
        // sent a bridge message whose data type is 2015.
        assertTrue(AppHarness.waitFor { repository.getBleThirdDevice(id) == null && DeviceManage.findDeviceContainThirdById(id) == null })
        assertTrue(h5.topH5Page.bridge.sent.any { it.getJSONObject("data")?.getIntValue("type") == 2015 })
    }
}
