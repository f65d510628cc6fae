/*
 * Holds one discovered device for display, with its scan parser and a mutable isSelect flag that
 * starts false.
 */
package com.mivirix.app.ui.page.device.ble

import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.parser.BleScanPkgParser

internal data class DiscoveryDevicePo(
    val name: String,
    val deviceTypeCode: String,
    val mac: String,
    val icon: String?,
    val deviceNetType: DeviceNetType,
    val bleParse: BleScanPkgParser,
    var isSelect: Boolean = false
)
