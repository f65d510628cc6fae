// Stand-in for the cloud HTTP API (see CloudServer): the product, device, room, group, scene, automation
// and video endpoints, each answered from CloudState and what was sent.
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

internal fun CloudServer.homeRoutes() {
    val s = state
    fun list(items: List<Any?>) = JSONObject().fluentPut("list", items)
    fun product(r: Req) = s.product(r.need("device_product_id")) ?: fail("no such product")
    fun device(id: String) = s.devices.find { it["device_id"] == id }
    fun mine(r: Req, id: String = r.need("device_id")) = device(id)?.takeIf { it.getLongValue("_owner") == r.uid } ?: fail("device not found")
    fun seen(r: Req) = r.need("device_id").let { id -> s.owned(s.devices, r.uid).find { it["device_id"] == id } ?: s.shared(r.uid).find { it["device_id"] == id } }
        ?: fail("device not found")
    fun room(r: Req) = r.need("room_id").let { id -> s.owned(s.rooms, r.uid).find { it.getString("room_id") == id } } ?: fail("room not found")
    fun group(r: Req) = r.need("device_group_id").let { id -> s.owned(s.groups, r.uid).find { it["device_group_id"] == id } } ?: fail("group not found")
    fun scene(r: Req) = r.need("scene_id").let { id -> s.owned(s.scenes, r.uid).find { it.getString("scene_id") == id } } ?: fail("scene not found")
    fun mission(r: Req) = r.need("mission_id").let { id -> s.owned(s.missions, r.uid).find { it.getString("mission_id") == id } } ?: fail("automation not found")
    fun unbind(d: JSONObject) {
        d.remove("_owner"); d.remove("room_id"); d.getJSONArray("_shares").clear()
        s.groups.forEach { it.getJSONArray("_devices").remove(d["device_id"]) }
    }
    /** Devices [ids] of [r]'s user, all of one product ([pid] when given). */
    fun members(r: Req, ids: List<String>, pid: String?): List<JSONObject> = ids.map { mine(r, it) }.also { l ->
        if (l.map { it["produce_id"] }.plus(listOfNotNull(pid)).distinct().size > 1) fail("devices of different products")
    }
    fun copy(r: Req, to: JSONObject, vararg keys: String) = keys.forEach { k -> r.p[k]?.let { to[k] = it } }

    // products
    route("GET", "/api/device_product/model", false) {
        s.products.map { JSONObject().fluentPut("device_product_id", it["device_product_id"]).fluentPut("device_model_name", it["device_model_name"]) }
    }
    route("GET", "/api/v2/device_product/model", false) {
        s.products.groupBy { it.getString("device_type_code") }.map { (code, l) ->
            JSONObject().fluentPut("device_type_code", code).fluentPut("device_type_name", l[0]["device_type_name"]).fluentPut("device_models", l.map { it.pub() })
        }
    }
    route("GET", "/api/1_device_product/model", false) { r ->
        val p = product(r)
        JSONObject().fluentPut("device_name", p["device_model_name"]).fluentPut("device_model_icon", p["icon"])
            .fluentPut("mpass_url", p.getJSONArray("mpass")?.getJSONObject(0)?.get("mpass_url")).fluentPut("mpass", p["mpass"])
    }
    route("GET", "/api/device_product/device_product_id", false) { list(s.products.map { it["device_product_id"] }) }
    route("GET", "/api/device/firmware_version", false) { r -> product(r)["_firmware"] ?: JSONObject() }

    // devices
    route("GET", "/api/app/device/list") { r ->
        JSONObject().fluentPut("bind", list(s.owned(s.devices, r.uid).map(s::deviceView))).fluentPut("share", list(s.shared(r.uid).map(s::deviceView)))
    }
    for (path in listOf("/api/v2/app/device_with_group/list", "/api/app/device_with_group/list")) route("GET", path) { r ->
        JSONObject().fluentPut("device_bind", list(s.owned(s.devices, r.uid).map(s::deviceView)))
            .fluentPut("device_share", list(s.shared(r.uid).map(s::deviceView)))
            .fluentPut("device_group_bind", list(s.owned(s.groups, r.uid).map(s::groupView))).fluentPut("device_group_share", list(emptyList()))
    }
    route("GET", "/api/app/device/info") { r -> s.deviceView(seen(r)) }
    route("POST", "/api/app/device/bind") { r ->
        val id = r.need("device_id")
        val d = device(id) ?: s.addDevice(null, id, r.need("device_product_id"))
        if (d.getLongValue("_owner") != r.uid) unbind(d)
        d.fluentPut("device_key", r.need("device_key")).fluentPut("produce_id", r.need("device_product_id"))
            .fluentPut("_owner", r.uid).fluentPut("bind_timestamp", s.now())
        r.str("firmware_version")?.let { d["firmware_version"] = it }
        r.p["additional_detail"]?.let { d["_detail"] = it }
        s.deviceView(d)
    }
    route("POST", "/api/app/device/unbind") { r ->
        val d = seen(r)
        if (d.getLongValue("_owner") != r.uid) d.getJSONArray("_shares").remove(r.uid)
        else if (d["device_key"] != r.str("device_key")) fail("device key mismatch")
        else unbind(d)
        JSONObject()
    }
    route("POST", "/api/app/device/share") { r ->
        val d = device(r.need("device_id"))?.takeIf { it["_owner"] != null && it["device_key"] == r.str("device_key") } ?: fail("share code invalid")
        if (d.getLongValue("_owner") == r.uid) fail("the device is already yours")
        d.getJSONArray("_shares").let { if (r.uid !in it) it.add(r.uid) }
        s.deviceView(d)
    }
    route("POST", "/api/app/device/edit") { r ->
        val d = mine(r)
        r.str("device_name")?.let { d["device_name"] = it }
        r.str("mpass_url")?.let { d["mpass_url"] = it }
        r.p.getString("room_id")?.let { if (it.isEmpty() || it == "-1") d.remove("room_id") else d["room_id"] = room(r).getIntValue("room_id") }
        s.deviceView(d)
    }
    route("POST", "/api/app/device/firmware_version") { r -> seen(r).fluentPut("firmware_version", r.need("firmware_version")); JSONObject() }

    // rooms: a device or group names its room; a room lists what names it
    route("GET", "/api/app/user/room/list") { r ->
        s.owned(s.rooms, r.uid).map { room ->
            fun inRoom(l: List<JSONObject>, key: String) = s.owned(l, r.uid).filter { it["room_id"] == room["room_id"] }.map { it[key] }
            room.pub().fluentPut("device_ids", inRoom(s.devices, "device_id")).fluentPut("device_group_list", inRoom(s.groups, "device_group_id"))
        }
    }
    route("POST", "/api/app/user/room/create") { r ->
        val name = r.need("room_name")
        if (s.owned(s.rooms, r.uid).any { it["name"] == name }) fail("room name already used")
        val room = JSONObject().fluentPut("room_id", s.newId().toInt()).fluentPut("name", name).fluentPut("_owner", r.uid).also { s.rooms.add(it) }
        JSONObject().fluentPut("room_id", room["room_id"])
    }
    route("POST", "/api/app/user/room/delete") { r ->
        val room = room(r)
        s.rooms.remove(room)
        (s.devices + s.groups).filter { it["room_id"] == room["room_id"] }.forEach { it.remove("room_id") }
        JSONObject()
    }
    route("POST", "/api/app/user/room/edit") { r ->
        val room = room(r)
        val id = room["room_id"]
        fun group(gid: String) = s.owned(s.groups, r.uid).find { it["device_group_id"] == gid } ?: fail("group not found")
        r.ids("add").forEach { mine(r, it)["room_id"] = id }
        r.ids("delete").map { mine(r, it) }.filter { it["room_id"] == id }.forEach { it.remove("room_id") }
        r.ids("device_group_add").forEach { group(it)["room_id"] = id }
        r.ids("device_group_delete").map { group(it) }.filter { it["room_id"] == id }.forEach { it.remove("room_id") }
        r.str("room_name")?.let { room["name"] = it }
        JSONObject()
    }

    // groups
    route("POST", "/api/app/device_group/create") { r ->
        val ds = members(r, r.ids("device_ids").ifEmpty { fail("no devices") }, null)
        val g = JSONObject().fluentPut("device_group_id", s.newId().toString()).fluentPut("device_group_name", r.need("device_group_name"))
            .fluentPut("produce_id", ds[0]["produce_id"]).fluentPut("bind_timestamp", s.now()).fluentPut("_owner", r.uid)
            .fluentPut("_devices", JSONArray(ds.map { it["device_id"] }))
        s.groups.add(g)
        JSONObject().fluentPut("device_group_id", g["device_group_id"])
    }
    route("POST", "/api/app/device_group/delete") { r -> s.groups.remove(group(r)); JSONObject() }
    route("POST", "/api/app/device_group/update") { r ->
        val g = group(r)
        val ids = g.getJSONArray("_devices")
        members(r, r.ids("add"), g.getString("produce_id")).forEach { if (it["device_id"] !in ids) ids.add(it["device_id"]) }
        ids.removeAll(r.ids("delete"))
        r.str("device_group_name")?.let { g["device_group_name"] = it }
        r.p.getString("room_id")?.let { if (it.isEmpty() || it == "-1") g.remove("room_id") else g["room_id"] = room(r).getIntValue("room_id") }
        copy(r, g, "timer")
        JSONObject()
    }
    route("GET", "/api/app/device_group/info") { r -> group(r).let { JSONObject().fluentPut("device_group_id", it["device_group_id"])
        .fluentPut("device_group_name", it["device_group_name"]).fluentPut("timer", it["timer"]) } }

    // scenes
    route("GET", "/api/app/scene/list") { r ->
        s.owned(s.scenes, r.uid).map { it.pub().apply { putIfAbsent("device_endpoint", JSONArray()); putIfAbsent("device_group_endpoint", JSONArray()) } }
    }
    route("POST", "/api/app/scene/create") { r ->
        val sc = JSONObject().fluentPut("scene_id", s.newId().toString()).fluentPut("scene_name", r.need("scene_name")).fluentPut("_owner", r.uid)
        copy(r, sc, "icon_code", "device_endpoint", "device_group_endpoint")
        s.scenes.add(sc)
        JSONObject().fluentPut("scene_id", sc["scene_id"])
    }
    route("POST", "/api/app/scene/update") { r -> copy(r, scene(r), "scene_name", "icon_code", "device_endpoint", "device_group_endpoint"); JSONObject() }
    route("POST", "/api/app/scene/delete") { r -> s.scenes.remove(scene(r)); JSONObject() }

    // automations: conditions and directions as sent, with the names of what they point at
    route("GET", "/api/app/mission") { r ->
        s.owned(s.missions, r.uid).page(r.p.getIntValue("page"), 20).map { m ->
            m.getJSONArray("conditions")?.forEach { c ->
                c as JSONObject
                device(c.getString("device_id") ?: "")?.let { c.fluentPut("device_name", it["device_name"]).fluentPut("cnd_name", "${it["device_name"]} ${c["condition"]} ${c["value"]}").fluentPut("device_model_id", s.product(it.getString("produce_id"))?.get("device_model_id")) }
                s.cities.find { it["location_id"] == c["location_id"] }?.let { c["city_name"] = it["name"] }
            }
            m.getJSONArray("directions")?.forEach { d ->
                d as JSONObject
                val id = d.getString("target_id")
                d["name"] = device(id ?: "")?.get("device_name") ?: s.groups.find { it["device_group_id"] == id }?.get("device_group_name")
                    ?: s.scenes.find { it["scene_id"] == id }?.get("scene_name")
            }
            m.pub()
        }
    }
    route("POST", "/api/app/mission/create") { r ->
        val m = JSONObject().fluentPut("mission_id", s.newId().toInt()).fluentPut("name", r.need("name")).fluentPut("switch", 1).fluentPut("_owner", r.uid)
        copy(r, m, "switch", "fullfill", "conditions", "directions")
        s.missions.add(m)
        JSONObject().fluentPut("mission_id", m["mission_id"])
    }
    for (path in listOf("/api/app/mission/edit", "/api/app/mission/update")) route("POST", path) { r ->
        copy(r, mission(r), "name", "switch", "fullfill", "conditions", "directions")
        JSONObject()
    }
    route("POST", "/api/app/mission/del") { r -> s.missions.remove(mission(r)); JSONObject() }
    route("GET", "/api/app/mission/device_condition") { r ->
        s.products.find { it.getString("device_model_id") == r.str("device_model_id") }?.get("_conditions") ?: JSONArray()
    }
    route("GET", "/api/app/mission/cnd_device") { r ->
        JSONObject().fluentPut("devices", s.owned(s.devices, r.uid).mapNotNull { d ->
            s.product(d.getString("produce_id"))?.takeIf { !it.getJSONArray("_conditions").isNullOrEmpty() }?.let {
                JSONObject().fluentPut("device_id", d["device_id"]).fluentPut("device_name", d["device_name"]).fluentPut("device_model_id", it["device_model_id"])
            }
        })
    }

    // videos; "like" is what VideoModel.isLike is read from
    fun video(r: Req) = s.videos.find { it.getString("video_id") == r.need("video_id") } ?: fail("video not found")
    route("GET", "/api/app/device_product_video/channel", false) { s.channels }
    route("GET", "/api/app/device_product_video/list", false) { r ->
        list(s.videos.filter { r.str("channel_id") == null || it.getString("channel_id") == r.str("channel_id") }
            .page(r.p.getIntValue("page"), r.p.getIntValue("page_count").takeIf { it > 0 } ?: 10).map {
                val likes = it.getJSONArray("_likes")
                it.pub().fluentPut("video_like_count", likes.size).fluentPut("like", if (r.user != null && r.uid in likes) 1 else 0)
            })
    }
    route("POST", "/api/app/device_product_video/video_like") { r -> video(r).getJSONArray("_likes").let { if (r.uid !in it) it.add(r.uid) }; JSONObject() }
    route("POST", "/api/app/device_product_video/video_dislike") { r -> video(r).getJSONArray("_likes").remove(r.uid); JSONObject() }
    route("POST", "/api/app/device_product_video/video_share") { r ->
        video(r).let { it["video_share_count"] = it.getIntValue("video_share_count") + 1 }
        JSONObject()
    }
}
