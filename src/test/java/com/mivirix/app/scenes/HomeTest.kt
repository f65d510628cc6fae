package com.mivirix.app.scenes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.com.heaton.blelibrary.ble.Ble
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.stub.device.StandInBleDevice
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.home.Home
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.addQuickCache
import com.mivirix.app.lib.repository.getQuickCache
import com.mivirix.app.lib.utils.mpaas
import com.mivirix.net.device.DeviceManage
import com.mivirix.app.ui.page.main.TwoRefreshFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity1's home: device, scene and automation tabs, list or grid, a lamp's row switch, the bottom tabs, the devices-found banner. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun homeShowsTabsAndChangesLayout() {
        Home1.open()
        assertTrue(AppHarness.waitFor { Home1.shows("Bed lamp") && Home1.shows("Desk lamp") })

        // list <-> grid from the select dialog
        fun grid() = Home1.find<RecyclerView>(R.id.device_list_self)!!.layoutManager is GridLayoutManager
        // Whatever layout the home starts in, index_select_list must switch it to the other one.
        val wasGrid = grid()
        Home1.click(R.id.index_change_list)
        Home1.click(R.id.index_select_list)
        assertEquals(!wasGrid, grid())

        Home1.click(R.id.auto_tab)
        // Clicking auto_tab sets mainVM's selected tab to 2.
        assertEquals(2, CozyLifeApplication.mainVM.indexSelectTab.value)
        assertTrue(AppHarness.waitFor { Home1.shows("No automations yet. Tap + to create one.") })

        // the bottom bar's Discover tab shows the discovery page
        Home1.textView("Discover").let { v -> (if (v.hasOnClickListeners()) v else v.parent as android.view.View).performClick() }
        // Discover is bottom tab 1 in mainVM.
        assertTrue(AppHarness.waitFor { CozyLifeApplication.mainVM.currentBottomTabLv.value == 1 })
    }

    @Test
    fun rowSwitchTurnsTheWifiLampOnAndOff() {
        val lamp = AppHarness.lan.devices[0]
        Home1.open(online = true)
        fun icon() = shadowOf((Home.inCard("Desk lamp", R.id.index_device_switch) as ImageView).drawable).createdFromResId
        // The lamp must start off: the first tap must set attribute "1" to 1 and show the on icon,
        // and the second must set 0 and show the offline icon.
        for ((power, shown) in listOf(1 to R.mipmap.app_index_power_on, 0 to R.mipmap.app_index_power_offline)) {
            Home.inCard("Desk lamp", R.id.index_device_switch).performClick()
            assertTrue("${lamp.received}", AppHarness.waitFor { lamp.attributes.getIntValue("1") == power && icon() == shown })
        }
    }

    @Test
    fun devicesFoundBannerOpensTheBleSearchWithTheFoundLamps() {
        val lamps = listOf("0b0a09080706050403a1", "0b01ba919260e934566f").map { StandInBleDevice(it, "pid001").also { Ble.addPeripheral(it) } }
        val macs = lamps.map { it.address }
        com.mivirix.app.home.Home.openMain1() // from the launcher, which sets the BLE library up
        assertTrue(AppHarness.waitFor(20000) {
            // Waits up to 20 s for both MACs in the scan list and for the devices-found banner to
            // show.
            CozyLifeApplication.mainVM.scanDeviceList.value.orEmpty().map { it.deviceMacByAndroid }.containsAll(macs) && Home1.find<View>(R.id.index_scan_con) != null })
        lamps.forEach { Ble.removePeripheral(it) } // out of range now: the search page lists them from what the banner hands it
        Home1.click(R.id.index_scan_con)
        // The search page must hold exactly one BleDeviceSearchFragment.
        val search = (Home1.next() as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BleDeviceSearchFragment>().single()
        // The fragment's data must hold both MACs, and its list must show one row for each entry.
        assertTrue(AppHarness.waitFor { search.dataDiscoveryList.map { it.mac }.containsAll(macs) && search.uiCozyLifeList.childCount == search.dataDiscoveryList.size })
    }

    @Test
    fun twoLevelPanelShowsRecentDevicesAndHelp() {
        // a panel opened before of a device that is gone since, then one opened now
        Repository.globalRepository.addQuickCache(TwoRefreshFragment.QuickModel().apply { deviceId = "gone00000001"; title = "gone" })
        Home1.open()
        // Opening the Wi-Fi lamp's mini-program panel adds it to the quick cache.
        DeviceManage.findDeviceById(Home1.WIFI)!!.mpaas!!.open()
        assertTrue(AppHarness.waitFor { Repository.globalRepository.getQuickCache().any { it.deviceId == Home1.WIFI } })
        Home1.click(R.id.index_open_two_refresh)
        assertTrue(AppHarness.waitFor { CozyLifeApplication.mainVM.twoLevelIsShowing.value == true })
        fun names(id: Int) = Home1.find<RecyclerView>(id)!!.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.kj_name).text.toString() } }
        // The cached device that DeviceManage does not know is left out, so only the Desk lamp is
        // listed.
        assertEquals(listOf("Desk lamp"), names(R.id.two_refresh_list))
        assertEquals(listOf("FAQ"), names(R.id.two_refresh_list2))
        // Tapping two_refresh closes the panel again.
        Home1.click(R.id.two_refresh)
        assertTrue(AppHarness.waitFor { CozyLifeApplication.mainVM.twoLevelIsShowing.value == false })
    }
}
