package com.mivirix.app.ui.page.device.ble

import kotlinx.coroutines.CoroutineScope

/**
 * Config net connect setter.
 *
 * @property fragment BleConfigNetFragment
 */
internal class ConfigNetConnectSetter(private val fragment: BleConfigNetFragment) {
    /**
     * Tells the fragment to connect by setting its connect flag to true.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        fragment.connectLiveData.value = true
    }
}
