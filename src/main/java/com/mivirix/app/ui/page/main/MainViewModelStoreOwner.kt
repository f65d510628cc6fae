/*
 * Process-wide singleton holding one ViewModelStore, so ViewModels kept there outlive individual
 * screens.
 */
package com.mivirix.app.ui.page.main

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

object MainViewModelStoreOwner : ViewModelStoreOwner {
    private val mStore = ViewModelStore()

    override fun getViewModelStore() = mStore

}
