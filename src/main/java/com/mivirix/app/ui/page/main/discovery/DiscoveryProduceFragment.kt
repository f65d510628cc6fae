/*
 * Shows video channels as tabs over a ViewPager2, with one DiscoveryProduceListFragment per
 * channel and a leading "all" entry whose id is -1. The channels list starts from the locally
 * cached channels. refreshChannels then replaces it with the server list and notifies the adapter.
 * The adapter's count, its item ids and the tab titles all read that list by position. A load with
 * retries runs at start-up, and a plain load runs whenever mainVM.discoveryListRefresh becomes
 * true while mainVM.discoveryPageIndex is 0.
 */
package com.mivirix.app.ui.page.main.discovery

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivirix.app.lib.http.pojo.VideoChannel
import com.mivirix.app.lib.repository.getVideoChannelListInLocal
import com.mivirix.app.lib.utils.anno.BindView
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.ui.base.BaseVmFragment
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.common.utils.tryCatch

import rxhttp.retry

import app.oupespower.app.R

@LayoutId(R.layout.fragment_discovery_produce)
class DiscoveryProduceFragment : BaseVmFragment() {

    @BindView(R.id.discovery_vp)
    lateinit var uiProduceVp2: ViewPager2

    @BindView(R.id.discovery_tab)
    lateinit var uiProduceTab: TabLayout

    // Starts with the "all" entry followed by locally cached channels until the server list arrives
    private val channels: MutableList<VideoChannel> = mutableListOf<VideoChannel>().apply {
        // The "all" entry sits at position 0 here and again after every refresh.
        add(VideoChannel().apply {
            this.channelId = -1
            this.channelName = getResString(R.string.app_text2011)
        })
        // A null cache result adds nothing, leaving just the "all" tab until the server list
        // arrives.
        tryCatch {
            repository.getVideoChannelListInLocal()?.let { addAll(it) }
        }
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        initVp()
        // Restyles the custom tab view: a selected tab shows its indicator in black 18sp text, and
        // an unselected one hides it in grey 16sp text. INVISIBLE keeps the indicator's space, so
        // the tab layout does not shift.
        uiProduceTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val customView = tab?.customView
                customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.VISIBLE
                customView?.findViewById<TextView>(R.id.tab_tv)?.run {
                    textSize = 18f
                    setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val customView = tab?.customView
                customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                customView?.findViewById<TextView>(R.id.tab_tv)?.run {
                    textSize = 16f
                    setTextColor(Color.parseColor("#666666"))
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        // Only true values trigger a reload, and only while the product page (index 0) is the
        // current discovery page.
        mainVM.discoveryListRefresh.observe(viewLifecycleOwner) {
            if (it) {
                if (mainVM.discoveryPageIndex.value == 0) {
                    refreshChannels()
                }
            }
        }
        refreshChannels(true)
    }

    private fun refreshChannels(isRetry: Boolean = false) {
        rxLifeScope.launch {
            val allChannelList = repository.getChannelsList()
            // The list is cleared only after await returns, so if the request throws, the current
            // channels and pages stay as they were.
            val list = if (isRetry) allChannelList.retry(3).await() else allChannelList.await()
            channels.clear()
            channels.add(VideoChannel().apply {
                this.channelId = -1
                this.channelName = getString(R.string.app_text2011)
            })
            channels.addAll(list.toMutableList())
            // The adapter compares the new item ids through containsItem, and the attached
            // TabLayoutMediator rebuilds the tabs from the updated list.
            uiProduceVp2.adapter?.notifyDataSetChanged()
        }
    }

    private fun initVp() {
        uiProduceVp2.adapter =
            (object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return channels.size
                }

                // Pages are keyed by channel id, plus one so that "all" (-1) does not take
                // RecyclerView.NO_ID, which would keep its page from being resumed.
                override fun getItemId(position: Int): Long {
                    // For example, "all" (-1) gets 0 and channel 5 gets 6. A null id is counted as
                    // 0 and so gets 1.
                    return (channels[position].channelId ?: 0L) + 1
                }

                // Must use the same formula as getItemId, so that pages whose channel is still in
                // the list are kept after notifyDataSetChanged.
                override fun containsItem(itemId: Long): Boolean {
                    return channels.any { (it.channelId ?: 0L) + 1 == itemId }
                }

                override fun createFragment(position: Int): Fragment {
                    return DiscoveryProduceListFragment(channels[position])
                }

            })
        TabLayoutMediator(
            uiProduceTab, uiProduceVp2
        ) { tab, position ->
            val tabView: View = LayoutInflater.from(uiProduceVp2.context)
                .inflate(R.layout.item_index_tab, null, false)
            tabView.findViewById<TextView>(R.id.tab_tv).text = channels[position].channelName
            tab.customView = tabView
            // The tag keeps the tab's position in the channels list.
            tab.tag = position
        }.attach()
    }
}
