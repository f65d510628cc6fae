// Stand-in for the cloud HTTP API (see CloudServer): the account, login, profile, push-setting, config,
// country and city endpoints, each answered from CloudState and what was sent.
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSONObject
import java.util.Base64
import java.util.TimeZone

internal fun CloudServer.accountRoutes() {
    val s = state
    fun account(r: Req) = r.str("mail") ?: r.str("phone") ?: fail("mail or phone is missing")
    fun find(account: String) = s.users.find { it.getString("email") == account || it.getString("phone") == account }
    fun sendCode(r: Req, function: Int): JSONObject {
        val key = "$function:${account(r)}"
        s.codes.remove(key)
        s.codes[key] = (100000..999999).random().toString()
        return JSONObject()
    }
    fun checkCode(r: Req, function: Int): String =
        account(r).also { if (s.codes["$function:$it"] != r.need("code")) fail("verification code error") }
    fun login(u: JSONObject) = JSONObject().fluentPut("uid", u["uid"]).fluentPut("token", s.tokenFor(u.getLongValue("uid")))
        .fluentPut("avatar", u["avatar"]).fluentPut("nickname", u["nickname"]).fluentPut("country_number_code", u["country_number_code"])
    fun social(key: String, name: String) = login(s.users.find { it["_social"] == key }
        ?: s.newUser(JSONObject().fluentPut("_social", key).fluentPut("name_by_three", name).fluentPut("nickname", "$name user")))

    // codes and checks
    route("POST", "/api/app/user/register/code", false) { r ->
        if (find(account(r)) != null) fail("account already registered")
        sendCode(r, 1)
    }
    route("POST", "/api/app/user/forget_password/code", false) { r ->
        find(account(r)) ?: fail("account not registered")
        sendCode(r, 2)
    }
    route("POST", "/api/app/user/bind_contact/code") { r ->
        if (find(account(r)).let { it != null && it !== r.me }) fail("account already bound to another user")
        sendCode(r, 4)
    }
    route("GET", "/api/app/check_code", false) { r -> checkCode(r, r.p.getIntValue("function")).let { true } }

    // accounts and logins
    route("POST", "/api/app/user/register", false) { r ->
        val a = checkCode(r, 1)
        if (find(a) != null) fail("account already registered")
        s.codes.remove("1:$a")
        val u = JSONObject().fluentPut(if (r.str("mail") != null) "email" else "phone", a).fluentPut("nickname", a)
            .fluentPut("country_number_code", r.str("country_number_code")).fluentPut("_passwd", r.need("passwd"))
        JSONObject().fluentPut("uid", s.newUser(u)["uid"])
    }
    route("POST", "/api/app/user/forget_password", false) { r ->
        val a = checkCode(r, 2)
        (find(a) ?: fail("account not registered"))["_passwd"] = r.need("passwd")
        s.codes.remove("2:$a")
        JSONObject()
    }
    route("POST", "/api/app/user/login", false) { r ->
        val u = find(account(r)) ?: fail("account not registered")
        if (u.getString("_passwd") != r.need("passwd")) fail("wrong account or password")
        login(u)
    }
    route("POST", "/api/app/temp_user/login", false) { r ->
        val imei = r.need("imei")
        val u = s.users.find { it["_imei"] == imei } ?: s.newUser(JSONObject().fluentPut("_imei", imei).fluentPut("visit", true)
            .fluentPut("nickname", "Guest").fluentPut("country_number_code", r.str("country_number_code")).fluentPut("_passwd", r.need("passwd")))
        if (u.getString("_passwd") != r.need("passwd")) fail("wrong account or password")
        login(u)
    }
    route("POST", "/api/app/social/wechat/login", false) { r -> social("wechat:" + r.need("openid"), "WeChat") }
    route("POST", "/api/app/social/wechat/code_login", false) { r -> social("wechat:" + r.need("code"), "WeChat") }
    route("POST", "/api/app/social/facebook/login", false) { r -> social("facebook:" + r.need("facebook_user_id"), "Facebook") }
    route("POST", "/api/app/social/google/login_use_web_id_token", false) { r -> social("google:" + r.need("google_user_id"), "Google") }
    route("POST", "/api/app/user/logout") { r -> s.tokens.remove(r.p.getString("token")); JSONObject() }
    route("POST", "/api/app/user/delete") { r ->
        val uid = r.uid
        s.users.remove(r.me)
        s.tokens.values.removeAll { it == uid }
        s.owned(s.devices, uid).forEach { it.remove("_owner"); it.remove("room_id"); it.getJSONArray("_shares").clear() }
        s.shared(uid).forEach { it.getJSONArray("_shares").remove(uid) }
        listOf(s.groups, s.rooms, s.scenes, s.missions).forEach { l -> l.removeAll { it.getLongValue("_owner") == uid } }
        s.messages.removeAll { it.getLongValue("_uid") == uid }
        JSONObject()
    }

    // profile
    route("GET", "/api/app/user/profile") { r -> r.me.pub().fluentPut("ready_set_pwd", r.me["_passwd"] != null) }
    route("GET", "/api/app/user/profile/auth_code") { r -> (100000..999999).random().toString().also { r.me["auth_code"] = it } }
    route("POST", "/api/app/user/profile/upload") { r ->
        val u = r.me
        r.str("avatar")?.let {
            s.avatars[r.uid] = Base64.getMimeDecoder().decode(it.substringAfter("base64,"))
            u["avatar"] = "${s.baseUrl}/static/avatar/${r.uid}?v=${s.now()}"
        }
        r.str("nickname")?.let { u["nickname"] = it }
        r.str("timezone")?.let { u["timezone"] = it }
        JSONObject()
    }
    route("POST", "/api/app/user/base_info") { r ->
        r.str("fcm_device_token")?.let { r.me["_fcm"] = it }
        r.str("timezone")?.let { r.me.putIfAbsent("timezone", it) }
        JSONObject()
    }
    route("POST", "/api/app/user/passwd_update") { r ->
        if (r.me["_passwd"] != null && r.me["_passwd"] != r.str("old_passwd")) fail("wrong password")
        r.me["_passwd"] = r.need("passwd")
        JSONObject()
    }
    route("POST", "/api/app/user/passwd_check") { r -> if (r.me["_passwd"] != r.need("passwd")) fail("wrong password") else JSONObject() }
    route("POST", "/api/app/user/bind_contact") { r ->
        val a = checkCode(r, 4)
        if (find(a).let { it != null && it !== r.me }) fail("account already bound to another user")
        if (r.str("mail") != null) r.me["email"] = a else r.me.fluentPut("phone", a).fluentPut("country_number_code", r.str("country_number_code"))
        r.str("passwd")?.let { r.me["_passwd"] = it }
        s.codes.remove("4:$a")
        JSONObject()
    }
    route("GET", "/api/app/user/push_setting") { r -> r.me["_push"] }
    route("POST", "/api/app/user/push_setting") { r ->
        val push = r.me.getJSONObject("_push")
        push.keys.forEach { k -> r.str(k)?.let { push[k] = it.toInt() } }
        push
    }
    for ((path, warn) in listOf("/api/app/user/info_log" to false, "/api/app/user/warn_log" to true)) route("GET", path) { r ->
        val list = s.messages.filter { it.getLongValue("_uid") == r.uid && it["_warn"] == warn }.sortedByDescending { it.getLongValue("time") }
        JSONObject().fluentPut("list", list.page(r.p.getIntValue("page"), r.p.getIntValue("page_count").takeIf { it > 0 } ?: 10).map { it.pub() })
    }

    // account linking: an auth code issued to a client links it (the client's own exchange is not played)
    route("POST", "/api/app/user/link4auth_code") { r ->
        val client = r.need("client_id")
        r.me.getJSONArray("linked_oauth_client").let { if (client !in it) it.add(client) }
        JSONObject().fluentPut("auth_code", (100000..999999).random().toString()).fluentPut("redirect_uri", r.str("redirect_uri"))
    }
    route("POST", "/api/app/social/alexa/link") { r -> r.need("alexa_code"); r.me["link_alexa"] = true; JSONObject() }

    // config and places
    route("GET", "/api/app/config", false) { s.config }
    route("GET", "/api/dns", false) { s.config.getJSONObject("domain") }
    route("GET", "/api/timestamp", false) { (System.currentTimeMillis() / 1000).toInt() }
    route("GET", "/api/timezone/list", false) {
        JSONObject().fluentPut("list", TimeZone.getAvailableIDs().filter { '/' in it }.map { JSONObject().fluentPut("timezone_name", it) })
    }
    route("GET", "/api/app/user/term", false) { s.agreement }
    route("GET", "/api/app/version", false) { s.appVersion }
    route("HEAD", "/stat/err.ico", false) { r -> s.hidePoints.add(r.p); null }
    route("GET", "/api/country/list", false) { r ->
        val guess = s.countries.find { r.str("timezone") in it.getJSONArray("_timezones") } ?: s.countries.firstOrNull()
        JSONObject().fluentPut("list", s.countries.map { it.pub() }).fluentPut("guess_country_number_code", guess?.get("number_code"))
    }
    route("GET", "/api/app/city", false) { r -> s.cities.filter { it["_number_code"] == r.str("number_code") }.map { it.pub() } }
    route("GET", "/api/app/city/info", false) { r ->
        val lat = r.p.getDoubleValue("lat")
        val lng = r.p.getDoubleValue("lng")
        val c = s.cities.minByOrNull { Math.hypot(it.getDoubleValue("_lat") - lat, it.getDoubleValue("_lng") - lng) } ?: fail("no city here")
        JSONObject().fluentPut("cities", JSONObject().fluentPut("id", c["location_id"]).fluentPut("adm2", c["name"]))
    }
}
