/*
 * Holds the answer of getDviceInfo and getSigleModelInfo. mpass reuses the catalogue's MpassItem
 * type, and bindTimestamp is 0 when unset.
 */
package com.mivirix.app.lib.http.pojo

class DeviceInfoPo {
    var deviceId: String? = null
    var deviceName: String? = null
    var deviceModelIcon: String? = null
    var mpassUrl: String? = null
    var mpass: MutableList<DeviceModelV2Po.MpassItem> = arrayListOf()
    var bindTimestamp: Long = 0
    var firmwareVersion: String? = null
}
