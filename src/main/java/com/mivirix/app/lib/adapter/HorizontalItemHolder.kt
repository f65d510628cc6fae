/*
 * Binds one ItemBean into a grid cell, setting its icon resource and title text. A null itemView
 * fails at once on !!.
 */
package com.mivirix.app.lib.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.oupespower.app.R

class HorizontalItemHolder(itemView: View?) : RecyclerView.ViewHolder(
    itemView!!
) {
    fun setItem(item: ItemBean) {
        val verticalImgView: ImageView = itemView.findViewById(R.id.verticalImgView)
        val verticalText: TextView = itemView.findViewById(R.id.verticalText)
        verticalImgView.setImageResource(item.icon)
        verticalText.setText(item.title)
    }
}
