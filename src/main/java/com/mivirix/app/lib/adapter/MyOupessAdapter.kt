/*
 * RecyclerView adapter over an integer list shared with the caller. When type is 1, it keeps a
 * parallel list of random cell heights for a staggered layout. addItem and removeItem change both
 * lists at the same index and notify with animation. If oList is changed in any other way, heights
 * falls out of step, and onBindViewHolder can read past its end.
 */
package com.mivirix.app.lib.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R

import java.util.ArrayList
import java.util.Random

class MyOupessAdapter(
    private val context: Context,
    private val oList: MutableList<Int>,
    val type: Int
) : RecyclerView.Adapter<MyOupessAdapter.ViewHolder>() {
    private val heights: MutableList<Int> = ArrayList() //存放随机高度
    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only type 1 gets random heights: one per item at construction, then added and removed with the items.
     */
    init {
        if (type == 1) {
           randomHeight()
        }
    }

    //瀑布流添加一项
    fun addItem(position: Int, value: Int) {
        oList.add(position, value)
        // nextInt(200) gives 0 to 199, so each height is 80 to 279 pixels.
        if (type == 1) heights.add(position, Random().nextInt(200) + 80)
        notifyItemInserted(position) //带动画效果地瀑布流
    }

    //删除一项
    fun removeItem(position: Int) {
        oList.removeAt(position) // 移除数据
        if (type == 1) heights.removeAt(position)
        notifyItemRemoved(position) //带动画效果地瀑布流
    }

    //根据item位置存放随机的高度值
    fun randomHeight() {
        // Does nothing for an empty list. Calling it again appends a second run of heights rather
        // than replacing the first.
        for (i in 0..oList.size - 1) {
            heights.add((Random().nextInt(200) + 80))
        }
    }

    /**
     * 这里就跟Baseadapter用法是一样的了
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOupessAdapter.ViewHolder {
        val item = inflater.inflate(R.layout.fragment_index_item_device, parent, false) //Item的布局文件
        return ViewHolder(item) //用item记载着
    }

    /**
     * 这里跟Baseadapter很像，都是对控件赋值的一般位置
     */
    override fun onBindViewHolder(holder: MyOupessAdapter.ViewHolder, position: Int) {
        if (type == 1) {
            // Only the height of the name view changes, so other types keep the layout's own
            // height.
            val lp: ViewGroup.LayoutParams = holder.tv.getLayoutParams()
            lp.height = heights.get(position)
            holder.tv.setLayoutParams(lp)
        }
    }

    /**
     * 得到数据的条目
     */
    override fun getItemCount(): Int {
        return oList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(R.id.tv_name1) as TextView
    }
}
