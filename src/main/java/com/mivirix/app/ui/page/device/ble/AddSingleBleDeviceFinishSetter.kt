package com.mivirix.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

/**
 * Add single BLE device finish setter.
 *
 * @property fragment BleConfigNetFragment
 */
internal class AddSingleBleDeviceFinishSetter(private val fragment: BleConfigNetFragment) {

    /**
     * Marks setup as finished by setting the fragment's finish flag to true.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.finishLiveData.value = true
    }
}
