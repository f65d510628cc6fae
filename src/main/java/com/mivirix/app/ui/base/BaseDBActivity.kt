/*
 * Inflates the layout id from getAnnotationLayoutId into a data binding and sets its root as the
 * content. Without an id, nothing is set.
 */
package com.mivirix.app.ui.base

import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

open class BaseDBActivity<DB : ViewDataBinding> : BaseVmActivity() {

    protected lateinit var binding: DB

    override fun initLayout() {
        getAnnotationLayoutId()?.let { layoutId ->
            binding = DataBindingUtil.bind(LayoutInflater.from(this).inflate(layoutId, null))!!
            setContentView(binding.root)
        }
    }

}
