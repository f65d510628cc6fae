/*
 * Starts an OTA upgrade from a firmware file path and reports through the given callback.
 */
package com.mivirix.net.lan.ble.ota.jieli

interface JLOtaHandler {
    fun startOTA(path: String, upgradeCallback: UpgradeCallback)
}
