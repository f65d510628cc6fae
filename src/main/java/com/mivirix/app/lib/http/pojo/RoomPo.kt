package com.mivirix.app.lib.http.pojo

/** roomId -1 stands for all rooms. */
class RoomPo {
    var roomId: Int = 0
    var name: String? = null
    var deviceIds: List<String> = arrayListOf()
    var deviceGroupList: List<String> = arrayListOf()
}
