/*
 * RecyclerView adapter for one page of the grid. Each bound cell's clickable row reports its
 * position and the item's flagBit to the listener.
 */
package com.mivirix.app.lib.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R

class HorizontalScrollItemAdapter(
    private var context: Context,
    private var itemBeans: List<ItemBean>
) : RecyclerView.Adapter<HorizontalItemHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalItemHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.vertical_item, parent, false)
       // Holds only the row from the most recently inflated cell; each new holder overwrites it.
       findViewById = view.findViewById(R.id.ll_dianji)
        return HorizontalItemHolder(view)
    }
    var findViewById: LinearLayout? = null

    var mItemClickListener: OnItemClickListener? = null
    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        mItemClickListener = itemClickListener
    }

    override fun onBindViewHolder(viewHolder: HorizontalItemHolder, i: Int) {
        val itemBean = itemBeans[i]
        // The listener is read when the click happens, not at bind time, so a listener set after
        // binding still receives clicks. The captured i is the position at bind time.
        viewHolder.itemView.findViewById<LinearLayout>(R.id.ll_dianji)?.setOnClickListener {
            mItemClickListener?.onItemClick(i, itemBean.flagBit) }
        viewHolder.setItem(itemBean)
    }
    override fun getItemCount(): Int {
        return itemBeans.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, vide: Int)
    }
}
