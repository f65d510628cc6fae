/*
 * Holds one page of getPushNotifyList or getPushWranList. list starts empty, and payload may be
 * null, so only some items carry an action.
 */
package com.mivirix.app.lib.http.pojo

class PushMessagePo {
    var list: MutableList<PushMessageItemPo> = arrayListOf()

    class PushMessageItemPo {
        var time: Long = 0
        var icon: String? = null
        var message: String? = null
        var title: String? = null
        var payload: Payload? = null
    }

    /** action 1 opens param as a web page */
    class Payload {
        var action: Int = 0
        var param: String? = null
    }
}
