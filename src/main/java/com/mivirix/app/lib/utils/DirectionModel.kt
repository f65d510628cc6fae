package com.mivirix.app.lib.utils

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONField
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.net.device.DeviceManage
import java.util.UUID

/**
 * One action of an automation: target 1 = device, 2 = device group, 3 = scene; targetId is the
 * device, group or scene id; payload the properties sent to it.
 */
class DirectionModel {
    var localId: String = UUID.randomUUID().toString()
    var target: Int = 0
    var targetId: String? = null
    var name: String? = null
    var payload: JSONObject? = null

    /** The name kept with the action, else the name of the device it targets. */
    @get:JSONField(serialize = false, deserialize = false)
    val showName: String?
        get() = name ?: DeviceManage.findDeviceById(targetId)?.deviceName

    /** Copies every field except localId into [model]. */
    fun toOverrideModel(model: DirectionModel) {
        model.target = target
        model.targetId = targetId
        model.name = name
        model.payload = payload
    }

    companion object {
        fun createByDirectionItem(item: MissionsPo.DirectionsItem): DirectionModel = DirectionModel().apply {
            target = item.target
            targetId = item.targetId
            name = item.name
            payload = item.payload?.let { JSONObject.parseObject(it) }
        }
    }
}
