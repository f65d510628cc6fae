/*
 * Acts as a no-argument callback that shows the given fragment's loading dialog.
 */
package com.mivirix.app.ui.page.main.index

class ShowDeleteDeviceLoading(private val mivirix: DeviceListFragmentMivirix) : () -> Unit {
    override fun invoke() {
        mivirix.showLoadingDialog()
    }
}
