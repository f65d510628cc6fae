/*
 * Acts as a callback that hides the fragment's loading dialog; it behaves the same as
 * HideDeleteDeviceLoading.
 */
package com.mivirix.app.ui.page.main.index

class HideDeleteGroupLoading(private val mivirix: DeviceListFragmentMivirix):()->Unit{
    override fun invoke() {
        mivirix.hideLoadingDialog()
    }
}
