/*
 * Acts as a no-argument callback that hides the given fragment's loading dialog.
 */
package com.mivirix.app.ui.page.main.index

class HideDeleteDeviceLoading(private val mivirix: DeviceListFragmentMivirix) : () -> Unit {
    override fun invoke() {
        mivirix.hideLoadingDialog()
    }
}
