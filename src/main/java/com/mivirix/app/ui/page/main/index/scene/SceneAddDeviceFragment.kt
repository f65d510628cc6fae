/*
 * Shows a tabbed pager of device lists, with one page per room after a leading "all" page, for
 * choosing devices for a scene. Every page receives the same selectMap, so a choice made on any
 * tab lands in one shared map. The map is written to the saved state as JSON and parsed back in
 * onLazyLoad before the pages are built, so restoring has to come before the adapter is set. The
 * selected tab shows its indicator and a bold 18sp title.
 */
package com.mivirix.app.ui.page.main.index.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.oupespower.app.R
import com.alibaba.fastjson.JSONObject
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.utils.setFakeBoldText
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.toJson

@LayoutId(R.layout.fragment_scene_add_device)
class SceneAddDeviceFragment() : BaseVmFragment() {
    @BindView(R.id.index_tab)
    lateinit var uiTab: TabLayout

    @BindView(R.id.index_vp2)
    lateinit var uiVp2: ViewPager2

    private lateinit var selectMap: MutableMap<String, Boolean>
    /**
     * The map is stored by reference, so changes the pages make are visible to whoever passed it
     * in.
     */
    constructor(selectMap: MutableMap<String, Boolean>) : this() {
        this.selectMap = selectMap
    }

    /**
     * Caches pages by position so that createFragment hands back the same instance for a position
     * it has already built.
     */
    val deviceListFragments = mutableMapOf<Int, BaseFragment>()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectMap", selectMap.toJson())
    }

    override fun onLazyLoad() {
        super.onLazyLoad()

        // Restore the selection saved in onSaveInstanceState
        getInstanceState()?.let {
            // After recreation through the no-arg constructor, selectMap gets its value again
            // here, as a fresh mutable copy of the parsed JSON.
            selectMap = (JSONObject.parseObject(it.getString("selectMap")) as Map<String, Boolean>).toMap().toMutableMap()
        }

        setHeadCommonTvHeadEvent(getString(R.string.app_text522), null)
        val roomListData = arrayListOf<RoomPo>()
        roomListData.add(RoomPo().apply {
            name = R.string.index_fragment_title.getResString()
            // The "all" page sits at position 0, which shifts rooms by one: with 3 rooms there are
            // 4 pages, and room i is on page i+1.
            roomId = -1 //全部
        })
        mainVM.indexListRooms.value?.let {
            roomListData.addAll(it)
        }

        uiVp2.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = roomListData.size
            override fun createFragment(position: Int): Fragment {
                // Builds a page only on the first request for that position.
                return deviceListFragments[position] ?: let {
                    val po = roomListData[position]
                    deviceListFragments[position] = SceneDeviceListFragment(po, selectMap)
                    deviceListFragments[position]!!
                }
            }
        }

        // Keeps every page alive off screen; with 3 rooms the limit is 4, so no page is destroyed
        // while swiping.
        uiVp2.offscreenPageLimit = roomListData.size
        TabLayoutMediator(uiTab, uiVp2) { tab, position ->
            val textTab = LayoutInflater.from(uiTab.context)
                .inflate(R.layout.item_index_tab, null, false)
            val tv = textTab.findViewById<TextView>(com.mivirix.tiny.R.id.tab_tv)
            val po = roomListData[position]
            tv.text = po.name
            tab.customView = textTab
            // Each tab uses a custom view, so the selection listener below styles that view rather
            // than the default tab text.
            tab.tag = position
        }.attach()

        uiTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Hides the indicator and sets the title back to regular weight at 16sp.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView?.findViewById<TextView>(com.mivirix.tiny.R.id.tab_tv)?.let {
                    it.setFakeBoldText(false)
                    it.textSize = 16f
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility =
                    View.VISIBLE
                tab?.customView?.findViewById<TextView>(com.mivirix.tiny.R.id.tab_tv)?.let {
                    it.setFakeBoldText(true)
                    it.textSize = 18f
                }
            }

        })
    }
}
