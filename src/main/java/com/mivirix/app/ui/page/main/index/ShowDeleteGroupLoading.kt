/*
 * Acts as a callback that shows the fragment's loading dialog; it behaves the same as
 * ShowDeleteDeviceLoading.
 */
package com.mivirix.app.ui.page.main.index

class ShowDeleteGroupLoading(private val mivirix:DeviceListFragmentMivirix):()->Unit{
    override fun invoke() {
        mivirix.showLoadingDialog()
    }
}
