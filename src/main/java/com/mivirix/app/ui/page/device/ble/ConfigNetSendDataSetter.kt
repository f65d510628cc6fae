package com.mivirix.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

/**
 * Config net send data setter.
 *
 * @property fragment BleConfigNetFragment
 */
internal class ConfigNetSendDataSetter(private val fragment: BleConfigNetFragment) {

    /**
     * Tells the fragment to send the config data by setting its flag to true.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.sendDataLiveData.value = true
    }
}
