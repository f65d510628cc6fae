/*
 * Holds getTimeZoneList's answer: named zones, each with an Int ioca, in a list that starts empty.
 */
package com.mivirix.app.lib.http.pojo

class TimeZoneModelPo {
    var list: List<TimeZone> = arrayListOf()

    class TimeZone {
        var timezoneName: String? = null
        var ioca: Int = 0
    }
}
