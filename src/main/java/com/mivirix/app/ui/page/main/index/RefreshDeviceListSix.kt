package com.mivirix.app.ui.page.main.index

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets the list adapter's data to getListDeviceDatas() on the main thread.
 */
internal suspend inline fun refreshDeviceListSix(mivirix: DeviceListFragmentMivirix) {
    // Callers may be on a background dispatcher, so the update is moved to the UI thread.
    withContext(Dispatchers.Main) {
        mivirix.listViewAdapter.setNewInstance(mivirix.getListDeviceDatas())
    }
}
