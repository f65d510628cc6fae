/*
 * Base view holder whose bind does nothing until a subclass overrides it.
 */
package com.mivirix.app.ui.base

import android.view.View

import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class ZqsBaseViewHolder<T> : BaseViewHolder {

  constructor(view: View) : super(view)

  open fun bind(item: T, position: Int) {
  }
}
