// Stand-in for the cloud HTTP API (see CloudServer): the widgets' endpoints, device states and control.
// A device's state is CloudState.deviceStates[did] ({"online": bool, "1": power, ...}); control goes to
// the device through CloudState.onControl (the relay stand-in hands it on to the stand-in device). As the
// devices do, "1" is kept as a power switch: any non-zero value is on and kept as 1, 0 is off.
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSONObject

internal fun CloudServer.controlRoutes() {
    val s = state
    route("GET", "/api/app/device/states") { r ->
        r.ids("device_ids[]").mapNotNull { id -> s.devices.find { it["device_id"] == id && (it.getLongValue("_owner") == r.uid || s.shared(r.uid).contains(it)) } }
            .map { d ->
                JSONObject().fluentPut("device_id", d["device_id"]).fluentPut("device_name", d["device_name"])
                    .fluentPut("icon", s.product(d.getString("produce_id"))?.get("icon"))
                    .fluentPut("state", JSONObject().fluentPut("online", false).fluentPut("1", 0).apply { s.deviceStates[d.getString("device_id")]?.let { putAll(it) } })
            }
    }
    route("POST", "/api/app/control/execution") { r ->
        val id = r.need("target_id")
        val payload = r.p.getJSONObject("payload") ?: fail("payload is missing")
        val ids = when (r.need("type")) {
            "device_group" -> s.owned(s.groups, r.uid).find { it["device_group_id"] == id }?.getJSONArray("_devices")?.map { it.toString() }
            "device" -> listOf(id).filter { d -> s.owned(s.devices, r.uid).any { it["device_id"] == d } }
            else -> null
        } ?: fail("target not found")
        ids.forEach { did ->
            s.deviceStates.getOrPut(did) { JSONObject() }.apply { putAll(payload); payload.getInteger("1")?.let { put("1", if (it == 0) 0 else 1) } }
            s.onControl?.invoke(did, payload)
        }
        JSONObject()
    }
}
