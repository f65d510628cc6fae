/*
 * Sends the same attribute query by the route the device supports. Wi-Fi link devices get it both
 * on the LAN and through the relay, sharing one sn; single BLE devices get it through the BLE
 * sender; any other device gets nothing.
 */
package com.mivirix.net.utils

import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.device.impl.WifiLinkAction
import com.mivirix.net.lan.ble.message.BleLockMessage
import com.mivirix.net.lan.tcp.SnManage

/** Asks the device for all its attributes (cmd 2, attr 0); it answers to the usual listeners. */
fun Device.sendSearchDeviceProperty() {
    val query = "{\"attr\":[0]}"
    if (this is WifiLinkAction) {
        val sn = SnManage.createSn()
        sendMessageToWifi(getWifiCmdOrder(2, query, sn), sn)
        sendMessageToServer(getToServerPublish(2, query, sn), sn)
    } else if (this is SingleBleDevice) {
        NetApi.bleSender.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2(query)), bleDevice, 2))
    }
}
