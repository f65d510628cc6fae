/*
 * Hands out ViewModels from providers built with the custom factory if one was set, or else with
 * the application's AndroidViewModelFactory. The owner overload builds a new provider on each
 * call.
 */
package com.mivirix.app.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.mivirix.app.init.AppInit

open class BaseVmActivity : BaseActivity() {

    private var viewModelFactory: ViewModelProvider.Factory? = null

    private fun _getFactory(): ViewModelProvider.Factory {
        return viewModelFactory ?: ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    }

    fun setViewModelFactory(factory: ViewModelProvider.Factory) {
        viewModelFactory = factory
    }

    /**
     * The provider is built once, on first use, so a factory set after that does not affect this
     * activity's own ViewModels.
     */
    private val viewModelProvider: ViewModelProvider by lazy { ViewModelProvider(this, _getFactory()) }

    fun <T : ViewModel> getViewModel(clazz: Class<T>): T {
        return viewModelProvider.get(clazz)
    }

    fun <T : ViewModel> getViewModel(clazz: Class<T>, owner: ViewModelStoreOwner): T {
        val vmProvider = ViewModelProvider(owner, _getFactory())
        return vmProvider.get(clazz)
    }

}
