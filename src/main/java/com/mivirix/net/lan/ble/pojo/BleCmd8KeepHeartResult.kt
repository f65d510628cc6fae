/*
 * Heartbeat result that adds one optional data string to the common result fields.
 */
package com.mivirix.net.lan.ble.pojo

/**
 * 心跳结果
 */
class BleCmd8KeepHeartResult: BleCmdResult() {
    var data: String? = null

}
