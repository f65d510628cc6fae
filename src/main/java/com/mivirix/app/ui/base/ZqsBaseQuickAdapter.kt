package com.mivirix.app.ui.base

import com.chad.library.adapter.base.BaseQuickAdapter

open class ZqsBaseQuickAdapter<T, VH : ZqsBaseViewHolder<T>>(layoutId: Int = 0) : BaseQuickAdapter<T, VH>(layoutId) {

  override fun convert(holder: VH, item: T) {
    // The position comes from the holder, less any header rows, not from looking the item up in the adapter data.
    holder.bind(item, holder.layoutPosition - headerLayoutCount)
  }
}
