package com.mivirix.net.lan.ble.status

/** Hears the phone's Bluetooth being switched on or off. */
interface SystemBluetoothStatusCallback {
    fun bluetoothOn()
    fun bluetoothOff()
}
