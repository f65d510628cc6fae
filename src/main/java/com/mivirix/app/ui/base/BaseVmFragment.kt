/*
 * Gives fragments ViewModels through the same custom-or-default factory fallback, scoped to the
 * fragment unless another owner is passed. It also shares one MainViewModel across the app, stored
 * on CozyLifeApplication and created on first demand under MainViewModelStoreOwner.
 */
package com.mivirix.app.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.mivirix.app.CozyLifeApplication
import com.mivirix.app.init.AppInit
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import kotlin.UninitializedPropertyAccessException

/**
 * Creates ViewModels.
 */
open class BaseVmFragment : BaseFragment() {

    private var viewModelFactory: ViewModelProvider.Factory? = null


    fun getMainVM(): MainViewModel = try {
        CozyLifeApplication.mainVM
    } catch (e: UninitializedPropertyAccessException) {
        CozyLifeApplication.mainVM = getViewModel(MainViewModel::class.java, MainViewModelStoreOwner)
        CozyLifeApplication.mainVM
    }

    val mainVM: MainViewModel @JvmName("mainVMValue") get() = getMainVM()

    /**
     * Each call builds a new provider, so it uses whichever factory is set at that moment.
     */
    fun <T : ViewModel> getViewModel(clazz: Class<T>, owner: ViewModelStoreOwner = this): T {
        val vmProvider = ViewModelProvider(owner, _getFactory())
        return vmProvider.get(clazz)
    }

    private fun _getFactory(): ViewModelProvider.Factory {
        return viewModelFactory ?: ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app)
    }

    fun setViewModelFactory(factory: ViewModelProvider.Factory) {
        viewModelFactory = factory
    }


}
