package com.mivirix.app.lib.http.pojo

/** Switches are 1/0; the quiet period is in seconds of the day. */
class PushSettingPo {
    var pushEnable: Int = 1
    var warnEnable: Int = 1
    var infoEnable: Int = 1
    var pushDurationEnable: Int = 0
    var durationStartSecond: Int = 0
    var durationEndSecond: Int = 0
}
