package com.mivirix.net.lan.ble.pojo

/** The device's configuration status (cmd 12): [status] is its third byte, [data] the whole answer. */
class BleCmd12Result : BleCmdResult() {
    var status: Int? = null
    var data: String? = null
}
