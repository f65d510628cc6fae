/*
 * Keeps a set of Boolean listeners for Bluetooth on/off; this object only adds and removes them,
 * invoking none.
 */
package com.mivirix.net.lan.ble.status

object BleOnOrOffManage {

    val bleStatusListener: MutableSet<(Boolean)->Unit> by lazy { mutableSetOf() }

    fun addBleStatusListener(listener: (Boolean) -> Unit) {
        bleStatusListener.add(listener)
    }

    fun rmBleStatusListener(listener: (Boolean) -> Unit) {
        bleStatusListener.remove(listener)
    }

}
