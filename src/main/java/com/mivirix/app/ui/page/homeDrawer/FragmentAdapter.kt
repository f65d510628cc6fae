/*
 * Serves a fixed list of fragments to a ViewPager2 hosted by DeviceListFragment, one page per list
 * entry.
 */
package com.mivirix.app.ui.page.homeDrawer

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.mivirix.app.ui.page.main.index.DeviceListFragment

class FragmentAdapter(fragmentActivity: DeviceListFragment, var lists: List<Fragment>) :
    FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Every branch returns the list entry at that index, so a position outside the list throws.
     */
    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return lists[position]
            1 -> return lists[position]
        }
        return lists[position]
    }
}
