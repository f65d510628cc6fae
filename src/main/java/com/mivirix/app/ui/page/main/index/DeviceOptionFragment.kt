/*
 * Hosts the home page's per-room device pages: a ViewPager2 with one page per room, led by an
 * "all" entry, and a TabLayout whose custom tabs mirror those pages. The view model's room list
 * flows through initObverse into roomList, which rebuilds the position-keyed fragment cache before
 * the adapter is told to refresh. The adapter then reads roomList and that cache. initObverse also
 * swaps the day/night image, toggles the network entry, and reloads the device list when a server
 * push carries cmd 4.
 */
package com.mivirix.app.ui.page.main.index

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.oupespower.app.R
import app.oupespower.app.databinding.FragmentDeviceOptionBinding
import com.alibaba.fastjson.JSON
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.repository.isBgDiscovery
import com.mivirix.app.lib.utils.skipToFragment
import com.mivirix.app.lib.utils.skipToSetting
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.NoDoubleOnClicks
import com.mivirix.app.lib.utils.anno.PreventQuickOnClick
import com.mivirix.app.ui.base.BaseDBFragment
import com.mivirix.app.ui.base.BaseFragment
import com.mivirix.app.ui.page.alert.IndexSelectDialog
import com.mivirix.app.ui.page.group.AddGroupFragment
import com.mivirix.app.ui.page.room.RoomListFragment
import com.mivirix.common.utils.ScreenUtils
import com.mivirix.common.utils.getResColor
import com.mivirix.common.utils.getResString
import com.mivirix.net.api.NetApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_device_option)
class DeviceOptionFragment : BaseDBFragment<FragmentDeviceOptionBinding>() {
    /**
     * The private setter always prepends a synthetic room with roomId -1 named by
     * index_fragment_title, so once assigned the list has at least one entry and position 0 is
     * that entry. The initial empty listOf() bypasses the setter, so the pager shows no pages
     * until the first room list arrives.
     */
    internal var roomList = listOf<RoomPo>()
        private set(value) {
            val valueList = mutableListOf<RoomPo>()
            valueList.add(RoomPo().also {
                it.name = getResString(R.string.index_fragment_title)
                it.roomId = -1
            })
            valueList.addAll(value)
            field = valueList
        }

    /**
     * Fragments cached by page position. When the room list changes, each fragment moves with its
     * room to the room's new position.
     */
    internal val deviceListFragments = mutableMapOf<Int, BaseFragment>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.vm = mainVM
        initObverse()
        binding.indexVp2.apply {
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // The position counts the prepended entry, so 0 is the roomId -1 page and room
                    // n of the view model's list is position n + 1.
                    mainVM.indexCurrentPage = position
                }
            })
            adapter = object : FragmentStateAdapter(this@DeviceOptionFragment) {
                override fun getItemCount(): Int {
                    return roomList.size
                }

                // Pages are keyed by room id, plus one so that "all" (-1) does not take
                // RecyclerView.NO_ID, which would keep its page from being resumed.
                override fun getItemId(position: Int): Long {
                    return roomList[position].roomId.toLong() + 1
                }

                // This must use the same roomId + 1 mapping as getItemId. After a data change,
                // FragmentStateAdapter asks it which kept fragments still belong to a live item,
                // so a room dropped from the list loses its fragment.
                override fun containsItem(itemId: Long): Boolean {
                    return roomList.any { it.roomId.toLong() + 1 == itemId }
                }

                // Returns the fragment that initObverse carried over for this position, if there
                // is one. Otherwise it creates a DeviceListFragment for the room at this position
                // and caches it, so later requests for the same position get the same instance.
                override fun createFragment(position: Int): Fragment {
                    return if (deviceListFragments[position] == null) {
                        deviceListFragments[position] =
                            DeviceListFragment(roomList[position])
                        deviceListFragments[position]!!
                    } else {
                        deviceListFragments[position]!!
                    }
                }
            }
            // With autoRefresh on by default, the mediator runs this for every page on attach and
            // again after each adapter change, rebuilding all tabs from the current roomList.
            TabLayoutMediator(binding.indexTab, this) { tab, position ->
                val tabView = LayoutInflater.from(binding.indexTab.context)
                    .inflate(R.layout.item_index_tab, null, false)
                val tabTv = tabView.findViewById<TextView>(R.id.tab_tv)
                tabTv.text = roomList[position]?.name

                // 自定义tab
                tab.customView = tabView
                tab.tag = position
            }.attach()
        }

        binding.indexTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.isVisible = true
                tab?.customView ?. apply tv@{
                    findViewById<TextView>(R.id.tab_tv) ?. apply {
                        textSize = 18f
                        setTextColor(getResColor(R.color.cozylife_theme_black_000000))
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // INVISIBLE rather than GONE keeps the indicator's space, so the tab layout does
                // not shift when the selection moves. The label also drops back to 16sp gray.
                tab?.customView?.findViewById<View>(R.id.tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView ?. apply tv@{
                    findViewById<TextView>(R.id.tab_tv) ?. apply {
                        textSize = 16f
                        setTextColor(Color.parseColor("#666666"))
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        binding.indexChangeList.setOnClickListener {
            // The three callbacks, in order, toggle the device list show mode, open the room list,
            // and open AddGroupFragment with null. The popup is transparent, anchored at the
            // bottom of the clicked view, and dismissed on an outside tap.
            IndexSelectDialog(this,
                {
                    // Only a current value of 0 becomes 1; a 1, any other value or null becomes 0.
                    mainVM.setDeviceListShowMode(
                        if (mainVM.deviceListShowMode.value == 0) 1 else 0
                    )
                }, {
                    skipToFragment(RoomListFragment())
                }, {
                    skipToFragment(AddGroupFragment(null))
                })
                .setBackgroundColor(Color.TRANSPARENT)
                .setOutSideDismiss(true)
                .setPopupGravity(Gravity.BOTTOM)
                .showPopupWindow(it)
        }
    }

    private fun autoOpenTwoRefresh() {
        val downTime = System.currentTimeMillis()
        val distantDp = ScreenUtils.dip2px(560f)
        val locX: Float = binding.indexSun.x
        val locY: Float = binding.indexSun.y
        val animator = ObjectAnimator.ofInt(0, distantDp)
        animator.addUpdateListener {
            val value = it.animatedValue as Int
            activity?.dispatchTouchEvent(
                MotionEvent.obtain(
                    downTime,
                    downTime,
                    MotionEvent.ACTION_MOVE,
                    locX,
                    locY,
                    0
                )
            )
        }
        animator.duration = 200L
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                activity?.dispatchTouchEvent(
                    MotionEvent.obtain(
                        downTime,
                        downTime,
                        MotionEvent.ACTION_DOWN,
                        locX,
                        locY,
                        0
                    )
                )
            }

            override fun onAnimationEnd(animation: Animator) {
                activity?.dispatchTouchEvent(
                    MotionEvent.obtain(
                        downTime,
                        downTime,
                        MotionEvent.ACTION_UP,
                        locX,
                        distantDp.toFloat(),
                        0
                    )
                )
            }

            override fun onAnimationCancel(animation: Animator) {
                activity?.dispatchTouchEvent(
                    MotionEvent.obtain(
                        downTime,
                        downTime,
                        MotionEvent.ACTION_UP,
                        locX,
                        distantDp.toFloat(),
                        0
                    )
                )
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    fun initObverse() {
        mainVM.isSunDay().observe(viewLifecycleOwner) { isDay ->
            binding.indexSun.setImageResource(
                if (isDay) {
                    R.mipmap.app_index_day_of_noon
                } else {
                    R.mipmap.app_day_of_night
                }
            )
        }
        binding.indexVp2.apply {
            // Each new room list rebuilds the page state while keeping the fragments of rooms that
            // survive. The old list and a copy of the cache are saved first, because the setter
            // replaces roomList and the cache is cleared right after.
            mainVM.indexListRooms.observe(viewLifecycleOwner) {
                val oldRoomList = roomList
                val oldFragments = deviceListFragments.toMap()
                roomList = it.toMutableList()
                deviceListFragments.clear()
                roomList.forEachIndexed { index, room ->
                    val oldIndex = oldRoomList.indexOfFirst { old -> old.roomId == room.roomId }
                    oldFragments[oldIndex]?.let { fragment -> deviceListFragments[index] = fragment }
                }
                // This is a full refresh, but the stable ids from getItemId and containsItem let
                // the adapter keep the surviving fragments instead of recreating every page.
                adapter?.notifyDataSetChanged()
                // This keeps every page alive off screen. The size is at least 1 because of the
                // prepended entry, and ViewPager2 rejects a limit of 0.
                offscreenPageLimit = roomList.size
            }
        }
        // The listener is bound to this fragment's lifecycle and parses the message text as JSON.
        // Only cmd 4 reacts: it reloads the user's device list on the main thread with an empty
        // completion callback. Any other cmd, or a message without cmd, is ignored.
        NetApi.addServerSendMessageToClientListener2(lifecycle) {
            JSON.parseObject(it["message"])?.let { paramsJson ->
                if (paramsJson.containsKey("cmd")) {
                    when (paramsJson.getInteger("cmd")) {
                        4 -> {
                            viewScope.launch(Dispatchers.Main) {
                                mainVM.updateUserDeviceList {
                                }
                            }
                        }
                    }
                }
            }
        }
        // 无网络时显示设置网络入口
        mainVM.networkIsToInternet.observe(viewLifecycleOwner) { isConnectWifi ->
            binding.indexSetNet.visibility = if (isConnectWifi) View.GONE else View.VISIBLE
        }
    }

    /**
     * The four ids listed here are marked with PreventQuickOnClick; the method body itself only
     * calls skipToSetting.
     */
    @NoDoubleOnClicks(PreventQuickOnClick(R.id.index_net),PreventQuickOnClick(R.id.index_setting_to),
        PreventQuickOnClick(R.id.index_close_btn),PreventQuickOnClick(R.id.index_open_btn))
    fun onClickToSetting() {
        skipToSetting()
    }

    override fun onResume() {
        super.onResume()
        // The scan entry is set only to GONE here, when background discovery is off, and nothing
        // in this class makes it visible again.
        if (!repository.isBgDiscovery()) {
            binding.indexScanCon.visibility = View.GONE
        }
        // This runs on every resume, so the sun state is refreshed each time the page returns.
        mainVM.refreshSunStatus()
    }
}
