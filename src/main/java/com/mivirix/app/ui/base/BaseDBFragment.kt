package com.mivirix.app.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/**
 * @param DB DataBinding
 */
open class BaseDBFragment<DB : ViewDataBinding> : BaseVmFragment() {

    /**
     * Assigned only in onCreateView when a layout id is annotated. Reading it earlier or otherwise
     * throws.
     */
    protected lateinit var binding: DB

    /**
     * Inflates the annotated layout and binds it.
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @param savedInstanceState Bundle?
     * @return View?
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null, meaning no view, when no layout id is annotated. The view is inflated with
        // attachToRoot false because the fragment manager attaches it.
        return getAnnotationLayoutId()?.let { layoutId ->
            binding = DataBindingUtil.bind(LayoutInflater.from(context).inflate(layoutId, container, false))!!
            binding.root
        }
    }

}
