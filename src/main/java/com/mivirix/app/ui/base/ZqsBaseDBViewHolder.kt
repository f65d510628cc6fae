/*
 * View holder that binds its item view to a data-binding object of type DB when it is constructed.
 */
package com.mivirix.app.ui.base

import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class ZqsBaseDBViewHolder<T, DB : ViewDataBinding> : ZqsBaseViewHolder<T> {

  lateinit var vhBinding: DB

  constructor(view: View) : super(view) {
    // The !! throws if bind returns null for this view.
    this.vhBinding = DataBindingUtil.bind<DB>(view)!!
  }

  open fun getSelfVhBinding(): DB {
    return vhBinding
  }
}
