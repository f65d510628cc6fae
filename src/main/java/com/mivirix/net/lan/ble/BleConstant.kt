/*
 * Service, write and notify UUIDs, command filter lists, the connect flag, reconnect and scan
 * timeouts, the write retry count and a Wi-Fi connect delay, shared as constants by the BLE code.
 */
package com.mivirix.net.lan.ble

import cn.com.heaton.blelibrary.ble.utils.UuidUtils
import java.util.UUID

object BleConstant {

    /**
     * Each UUID is built from a 16-bit short ID expanded to 128-bit form, and only on first
     * access.
     */
    val UUID_SERVICE by lazy { UUID.fromString(UuidUtils.uuid16To128("1910"))}
    val UUID_WRITE by lazy { UUID.fromString(UuidUtils.uuid16To128("2b11"))}
    val UUID_NOTIRY by lazy { UUID.fromString(UuidUtils.uuid16To128("2b10"))}
    val CMD_FILTER_COMMON = arrayOf(0x01, 0x04, 0x05)
    val CMD_FILTER_DEVICE_INFO = arrayOf(0x02, 0x03, 0x0a)

    /**
     * 蓝牙连接标志
     */
    val CONNECT_FLAG = "020106"

    /**
     * 重连设备的超时时间
     */
    val DEVICE_RECONNECT_TIMEOUT = 8000L

    /**
     * 扫描超时时间
     */
    val SCAN_TIMEOUT = 15 * 1000L

    /**
     * 蓝牙数据写入失败时可尝试重新写入的次数
     */
    val BLE_FAIL_REWRITE_COUNT = 5

    val WIFIBLE_CONNECT_DELAY = 2000
}
