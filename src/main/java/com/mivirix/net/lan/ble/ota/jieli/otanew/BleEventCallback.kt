package com.mivirix.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothDevice

/** Hears the OTA link's connection: [status] is a BluetoothProfile.STATE_* value. */
open class BleEventCallback {
    open fun onBleConnection(device: BluetoothDevice?, status: Int) {}
}
