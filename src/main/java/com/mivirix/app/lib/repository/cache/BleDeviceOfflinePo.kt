package com.mivirix.app.lib.repository.cache

/** The commands still to send to a BLE device that was bound or unbound while out of reach. */
class BleDeviceOfflinePo {
    var deviceId: String? = null
    var configInfo: String? = null
    var unBindInfo: String? = null
}
