package com.mivirix.app.lib.http.pojo

/** A product of the old (v1) catalogue. */
class DeviceModelPo {
    var deviceProductId: String? = null
    var deviceModelName: String? = null
}
