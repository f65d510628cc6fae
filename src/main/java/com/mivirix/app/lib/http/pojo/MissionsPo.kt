/*
 * Holds one automation from getAutoList. Its conditions and directions lists stay null when
 * absent, unlike the empty-list defaults elsewhere in this package.
 */
package com.mivirix.app.lib.http.pojo

/** An automation. */
class MissionsPo {
    var missionId: Int = 0
    var name: String = ""
    var fullfill: Int = 0
    /**
     * switch defaults to 1, while fullfill defaults to 0.
     */
    var switch: Int = 1
    var conditions: List<ConditionsItem>? = null
    var directions: List<DirectionsItem>? = null

    class ConditionsItem {
        var condition: String? = null
        var locationId: String? = null
        var cityName: String? = null
        var deviceId: String? = null
        var deviceName: String? = null
        /**
         * The same Int type that getAutoDeviceConditionById takes as device_model_id.
         */
        var deviceModelId: Int = 0
        var value: String? = null
        var cndName: String? = null
        var cndType: Int = 0
    }

    class DirectionsItem {
        var target: Int = 0
        var targetId: String? = null
        var name: String? = null
        var payload: String? = null
    }
}
