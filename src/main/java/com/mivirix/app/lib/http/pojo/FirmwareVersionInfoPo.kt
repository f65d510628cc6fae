/*
 * Holds the answer of getFirmwareVerInfo; fileSize is an Int and reads 0 when absent.
 */
package com.mivirix.app.lib.http.pojo

class FirmwareVersionInfoPo {
    var firmwareVersion: String? = null
    var desc: String? = null
    var fileSize: Int = 0
    var downloadUrl: String? = null
}
