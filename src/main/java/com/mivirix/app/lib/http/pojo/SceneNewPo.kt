package com.mivirix.app.lib.http.pojo

import com.alibaba.fastjson.annotation.JSONField

class SceneNewPo {
    var sceneId: String = ""
    var sceneName: String = ""
    var iconCode: String = ""
    var bgRes: Int = 0
    /**
     * Both endpoint lists start empty, so isEmpty is true for a scene parsed without them.
     */
    var deviceEndpoint: List<DeviceEndpointItem> = arrayListOf()
    var deviceGroupEndpoint: List<GroupEndpointItem> = arrayListOf()

    /** a scene that sets nothing */
    @JSONField(serialize = false)
    fun isEmpty() = deviceEndpoint.isEmpty() && deviceGroupEndpoint.isEmpty()

    class DeviceEndpointItem {
        // Read and written as device_id, while groupId keeps fastjson's default naming.
        @JSONField(name = "device_id") var deviceId: String? = null
        var payload: String? = null
    }

    /**
     * Reading payload directly keeps the escapes. serialize = false keeps isEmpty and
     * noEscapePayload, which fastjson would otherwise treat as properties, out of scene JSON.
     */
    class GroupEndpointItem {
        var groupId: String? = null
        var payload: String? = null

        /** payload with its escaped quotes undone */
        @get:JSONField(serialize = false)
        val noEscapePayload: String
            get() = payload?.replace(Regex("(?<=[^(\\\\)])\\\\\\\\\""), "\"") ?: ""
    }
}
