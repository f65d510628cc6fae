package com.mivirix.app.lib.http.pojo

class GroupDeviceInfoPo {
    var deviceGroupId: String? = null
    var deviceGroupName: String? = null
    /** the group timer as JSON text */
    var timer: String? = null
}
