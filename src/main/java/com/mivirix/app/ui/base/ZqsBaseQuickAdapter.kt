package com.mivirix.app.ui.base

import com.chad.library.adapter.base.BaseQuickAdapter

open class ZqsBaseQuickAdapter<T, VH : ZqsBaseViewHolder<T>>(layoutId: Int = 0) : BaseQuickAdapter<T, VH>(layoutId) {

  override fun convert(holder: VH, item: T) {
    // The position comes from looking the item up in the adapter data, not from the holder.
    holder.bind(item, getItemPosition(item))
  }
}
