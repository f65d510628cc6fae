package com.mivirix.app.scenes

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.CozyLifeApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity1's home: device, scene and automation tabs, list or grid, the bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun setUp() = Home1.start()
    @After fun tearDown() = Home1.stop()

    @Test
    fun homeShowsTabsAndChangesLayout() {
        Home1.open()
        assertTrue(Home1.shows("Bed lamp") && Home1.shows("Desk lamp"))

        // list <-> grid from the select dialog
        fun grid() = Home1.find<RecyclerView>(R.id.device_list_self)!!.layoutManager is GridLayoutManager
        val wasGrid = grid()
        Home1.click(R.id.index_change_list)
        Home1.click(R.id.index_select_list)
        assertEquals(!wasGrid, grid())

        Home1.click(R.id.auto_tab)
        assertEquals(2, CozyLifeApplication.mainVM.indexSelectTab.value)
        assertTrue(AppHarness.waitFor { Home1.shows("No automations yet. Tap + to create one.") })

        // the bottom bar's Discover tab shows the discovery page
        Home1.textView("Discover").let { v -> (if (v.hasOnClickListeners()) v else v.parent as android.view.View).performClick() }
        AppHarness.waitFor(300) { false }
        assertEquals(1, CozyLifeApplication.mainVM.currentBottomTabLv.value)
    }
}
