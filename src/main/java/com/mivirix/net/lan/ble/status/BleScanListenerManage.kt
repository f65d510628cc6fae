package com.mivirix.net.lan.ble.status

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/** What scans found, and the listeners of scans. */
object BleScanListenerManage {
    /** BLE address -> the last advertising data of a device of this project's protocol. */
    val scanRecords: MutableMap<String, BleScanPkgParser> = ConcurrentHashMap()

    val scanStatusListeners = CopyOnWriteArraySet<(Boolean) -> Unit>()
    val scanErrorListeners = CopyOnWriteArraySet<(Int) -> Unit>()
    val discoveryListeners = CopyOnWriteArraySet<(BleScanPkgParser) -> Unit>()
    val thirdDiscoveryListeners = CopyOnWriteArraySet<(BleDevice?, Int, ByteArray?) -> Unit>()
}
