package com.mivirix.net.device.impl

import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType

/** A 2.4G device: nothing connects to it; it is told commands by BLE advertising (BleBoardcastMessage). */
class G24Device : Device() {
    override fun getDeviceNetType(): DeviceNetType = DeviceNetType.G24

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) = Unit
}
