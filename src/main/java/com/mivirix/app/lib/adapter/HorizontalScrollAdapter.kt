/*
 * Pager whose pages are each a fresh RecyclerView laid out as a 4-column vertical grid over one
 * inner list of maps. Each page's item adapter reports clicks back to this pager, which forwards
 * them to a single outer listener.
 */
package com.mivirix.app.lib.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class HorizontalScrollAdapter(
    private val context: Context,
    private val maps: List<List<ItemBean>>
) : PagerAdapter(), HorizontalScrollItemAdapter.OnItemClickListener {
    override fun getCount(): Int {
        return maps.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Pages are never reused: each instantiation builds a new list, and destroyItem removes it
        // from the container.
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        val verticalScrollItemAdapter = HorizontalScrollItemAdapter(context, maps[position])
        verticalScrollItemAdapter.setItemClickListener(this)
        recyclerView.adapter = verticalScrollItemAdapter
        container.addView(recyclerView)
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity.
        return recyclerView
    }

    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        mItemClickListener = itemClickListener
    }


    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    var mItemClickListener: OnItemClickListener? = null
    /**
     * The position passed on is the index within its own page, so the first item of any page
     * reports 0. Without an outer listener the click is dropped.
     */
    override fun onItemClick(position: Int, vide: Int) {
        if (mItemClickListener != null) {
            mItemClickListener!!.onItemClick(position, vide)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, vide: Int)
    }
}
