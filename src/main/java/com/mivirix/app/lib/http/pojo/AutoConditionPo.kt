package com.mivirix.app.lib.http.pojo

/** A condition group a device model offers to automations. */
class AutoConditionPo {
    var keyName: String? = null
    var valueType: Int = 0
    var conditions: List<Condition> = arrayListOf()

    class Condition {
        var condition: String? = null
        var keyName: String? = null
        var name: String? = null
        var unit: String? = null
        var valueType: Int = 0
        var min: Int = 0
        var max: Int = 0
    }
}
