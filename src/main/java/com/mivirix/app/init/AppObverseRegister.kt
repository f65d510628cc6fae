/*
 * A one-time hookup: register gets MainViewModel from a process-wide store owner and feeds each
 * unbound device the BLE scan reports into scanDeviceList.
 */
package com.mivirix.app.init

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.app.ui.page.main.MainViewModel
import com.mivirix.app.ui.page.main.MainViewModelStoreOwner
import com.mivirix.net.api.NetApi

/** Registers the app's process-wide listeners once: unbound devices found by the BLE scan go to MainViewModel.scanDeviceList. */
object AppObverseRegister {
    private var registered = false

    /**
     * Together with the flag, the lock lets concurrent callers add just one listener; every later
     * call returns at once.
     */
    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        val mainVM = ViewModelProvider(MainViewModelStoreOwner, ViewModelProvider.AndroidViewModelFactory.getInstance(AppInit.app))
            .get(MainViewModel::class.java)
        val mainHandler = Handler(Looper.getMainLooper())
        NetApi.addDiscovertyBleDeviceListener(null) { parser ->
            if (parser.isBind || !DeviceModelManage.produceIsCanUse(parser.productId)) return@addDiscovertyBleDeviceListener
            // The list is read and replaced on the main thread, where LiveData.setValue must run,
            // so two discoveries cannot overwrite each other.
            mainHandler.post {
                val list = mainVM.scanDeviceList.value.orEmpty()
                // The MAC de-duplicates: a second report of the same address leaves the list as it
                // is.
                if (list.none { it.deviceMacByAndroid == parser.deviceMacByAndroid }) {
                    (mainVM.scanDeviceList as MutableLiveData).value = list + parser
                }
            }
        }
    }
}
