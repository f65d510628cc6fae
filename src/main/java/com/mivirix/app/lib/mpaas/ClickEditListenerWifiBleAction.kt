/*
 * Whenever this no-argument callback runs, it sends a fixed JSON message tagged getDeviceData to
 * the current device, which must not be null.
 */
package com.mivirix.app.lib.mpaas

import com.mivirix.app.lib.utils.mpaas

internal class ClickEditListenerWifiBleAction(
    private val wifiBleMpaas: WifiBleMpaas
) : () -> Unit {
    override fun invoke() {
        wifiBleMpaas.currentDevice!!.mpaas
            ?.sendMessageToTiny(
                "{\"type\":\"65\",\"msg\":{\"data\":{\"65\":1}}}",
                "getDeviceData"
            )
    }
}
