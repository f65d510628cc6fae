/*
 * Holds the device fields from the first BLE connection packet; all are nullable except deviceId,
 * which starts empty.
 */
package com.mivirix.net.lan.ble.pojo

/**
 * ble 连接第一个包
 */
class BleCmd0Result: BleCmdResult() {
    var productId:String? = null
    var devMac:String? = null
    var softwareVersion:String? = null
    var hardwareVersion:String? = null
    var deviceNetType:String? = null
    var deviceId :String = ""
}
