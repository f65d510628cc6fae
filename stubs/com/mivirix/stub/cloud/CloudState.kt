// Stand-in for the cloud's stored data (see CloudServer): users, tokens, codes, products, devices, rooms,
// groups, scenes, automations, messages, countries, cities and videos, each a JSONObject with the
// field names the app reads; keys starting with "_" are the server's own and never sent.
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.UUID

class CloudState {
    /** http://127.0.0.1:<port> once started. */
    var baseUrl = ""
        private set
    val users = ArrayList<JSONObject>()
    val tokens = HashMap<String, Long>()
    /** "function:account" -> the code last sent; function 1 register, 2 forgotten password, 4 binding. */
    val codes = LinkedHashMap<String, String>()
    val products = ArrayList<JSONObject>()
    val devices = ArrayList<JSONObject>()
    val groups = ArrayList<JSONObject>()
    val rooms = ArrayList<JSONObject>()
    val scenes = ArrayList<JSONObject>()
    val missions = ArrayList<JSONObject>()
    val messages = ArrayList<JSONObject>()
    val countries = ArrayList<JSONObject>()
    val cities = ArrayList<JSONObject>()
    val channels = ArrayList<JSONObject>()
    val videos = ArrayList<JSONObject>()
    val avatars = HashMap<Long, ByteArray>()
    /** What the app reported at /stat/err.ico (type, infos), oldest first. */
    val hidePoints = ArrayList<JSONObject>()
    /** Files served at /static/files/<name> (firmware images). */
    val files = HashMap<String, ByteArray>()
    /** device id -> its state as the cloud knows it: {"online": bool, "1": power (0 off, 1 on), ...}. */
    val deviceStates = HashMap<String, JSONObject>()
    /** How a control request reaches device (id, attributes): set by the relay stand-in. */
    var onControl: ((String, JSONObject) -> Unit)? = null
    /** ConfigPo; domain.suggest stays unset, or the app moves to https://<suggest>. */
    val config = JSONObject().fluentPut("community_version", "1").fluentPut("domain", JSONObject())
    val agreement = JSONObject().fluentPut("term_version", "1.0.0").fluentPut("privacy_version", "1.0.0")
    /** AppUpdatePo of the newest app; version_code 0 offers no update. */
    val appVersion = JSONObject().fluentPut("version_code", 0)
    private var lastId = 1000L
    private var lastTime = 0L

    init {
        addCountry("United States", "US", "1", "America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles")
        addCountry("China", "CN", "86", "Asia/Shanghai", "Asia/Chongqing", "Asia/Harbin", "Asia/Urumqi")
    }

    internal fun started(url: String) {
        baseUrl = url
        config.putIfAbsent("community_url", "$url/static/community.html")
        config.putIfAbsent("video_share_url", "$url/static/video.html")
        agreement.putIfAbsent("term_url", "$url/static/term.html")
        agreement.putIfAbsent("privacy_url", "$url/static/privacy.html")
    }

    fun newId() = ++lastId

    /** Milliseconds, rising with each call so that bind times order. */
    fun now() = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    // ---- seeding, for tests and the start command ----

    /** A user who logs in with [email] (or [phone]) and [password]; gives the uid. */
    fun addUser(email: String?, password: String?, nickname: String = email ?: "user", phone: String? = null, country: String = "1"): Long =
        newUser(JSONObject().fluentPut("email", email).fluentPut("phone", phone).fluentPut("country_number_code", country)
            .fluentPut("nickname", nickname).fluentPut("_passwd", password)).getLongValue("uid")

    /** A new token for [uid], as a stored login holds it. */
    fun tokenFor(uid: Long): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = uid }

    /** The last verification code sent to [account] (an e-mail address or a phone number). */
    fun codeFor(account: String): String? = codes.entries.lastOrNull { it.key.substringAfter(':') == account }?.value

    /** A device model; [network] is the net type code ("01" Wi-Fi ... "05" 2.4G). Put more on the result (icon, _firmware, _conditions). */
    fun addProduct(pid: String, name: String, network: String, typeCode: String = "1", mpassUrl: String = "mpaas_$pid"): JSONObject =
        JSONObject().fluentPut("device_product_id", pid).fluentPut("device_model_name", name).fluentPut("network", network)
            .fluentPut("device_protocol", "1").fluentPut("device_type_code", typeCode).fluentPut("device_type_name", typeCode)
            .fluentPut("device_model_id", products.size + 1).fluentPut("icon", "")
            .fluentPut("mpass", JSONArray().fluentAdd(JSONObject().fluentPut("mpass_url", mpassUrl).fluentPut("icon", "")))
            .also { products.add(it) }

    /** A device known to the cloud, bound to [uid] unless null. */
    fun addDevice(uid: Long?, deviceId: String, pid: String, key: String = "key$deviceId", name: String? = null): JSONObject =
        JSONObject().fluentPut("device_id", deviceId).fluentPut("device_key", key).fluentPut("produce_id", pid)
            .fluentPut("device_name", name ?: product(pid)?.getString("device_model_name") ?: deviceId)
            .fluentPut("firmware_version", "1.0.0").fluentPut("_shares", JSONArray())
            .also { devices.add(it); if (uid != null) it.fluentPut("_owner", uid).fluentPut("bind_timestamp", now()) }

    /** A pushed message in [uid]'s info list, or warning list when [warn]. */
    fun addMessage(uid: Long, warn: Boolean, title: String, message: String): JSONObject =
        JSONObject().fluentPut("time", now() / 1000).fluentPut("title", title).fluentPut("message", message)
            .fluentPut("icon", "").fluentPut("_uid", uid).fluentPut("_warn", warn).also { messages.add(it) }

    fun addCountry(name: String, twoChar: String, numberCode: String, vararg timezones: String): JSONObject =
        JSONObject().fluentPut("id", countries.size + 1).fluentPut("name", name).fluentPut("name_en", name).fluentPut("show_name", name)
            .fluentPut("two_char", twoChar).fluentPut("number_code", numberCode).fluentPut("area_code", numberCode)
            .fluentPut("_timezones", timezones.toList()).also { countries.add(it) }

    fun addCity(numberCode: String, name: String, locationId: String, lat: Double, lng: Double): JSONObject =
        JSONObject().fluentPut("id", cities.size + 1).fluentPut("first", name.take(1).uppercase()).fluentPut("name", name)
            .fluentPut("name_en", name).fluentPut("location_id", locationId).fluentPut("_number_code", numberCode)
            .fluentPut("_lat", lat).fluentPut("_lng", lng).also { cities.add(it) }

    /** A product video in the channel named [channel] (made when new). */
    fun addVideo(channel: String, title: String): JSONObject {
        val ch = channels.find { it.getString("channel_name") == channel }
            ?: JSONObject().fluentPut("channel_id", channels.size + 1L).fluentPut("channel_name", channel).also { channels.add(it) }
        return JSONObject().fluentPut("video_id", videos.size + 1).fluentPut("video_title", title).fluentPut("video_desc", title)
            .fluentPut("video_path", "$baseUrl/static/video${videos.size + 1}.mp4").fluentPut("video_thumbnail", "")
            .fluentPut("video_share_count", 0).fluentPut("channel", channel).fluentPut("channel_id", ch["channel_id"])
            .fluentPut("_likes", JSONArray()).also { videos.add(it) }
    }

    /** A device that took a configuration carrying [token] joins the cloud bound to that token's user. */
    fun joined(deviceId: String, pid: String, key: String, token: String) = synchronized(this) {
        val d = devices.find { it["device_id"] == deviceId } ?: addDevice(null, deviceId, pid, key)
        d.fluentPut("device_key", key).fluentPut("_owner", tokens[token]).fluentPut("bind_timestamp", now())
    }

    // ---- reading ----

    internal fun newUser(u: JSONObject): JSONObject = u.fluentPut("uid", newId()).fluentPut("linked_oauth_client", JSONArray())
        .fluentPut("auth_code", (100000..999999).random().toString())
        .fluentPut("_push", JSONObject().fluentPut("push_enable", 1).fluentPut("warn_enable", 1).fluentPut("info_enable", 1)
            .fluentPut("push_duration_enable", 0).fluentPut("duration_start_second", 0).fluentPut("duration_end_second", 0))
        .also { users.add(it) }

    fun user(uid: Long) = users.find { it.getLongValue("uid") == uid }
    fun userOf(token: String?): JSONObject? = token?.let { tokens[it] }?.let { user(it) }
    fun product(pid: String?) = products.find { it.getString("device_product_id") == pid }
    fun owned(list: List<JSONObject>, uid: Long) = list.filter { it.getLongValue("_owner") == uid }
    fun shared(uid: Long) = devices.filter { it.getJSONArray("_shares")?.contains(uid) == true }

    /** A DevicePo / DeviceInfoPo: the device with what its product says. */
    fun deviceView(d: JSONObject): JSONObject = withProduct(d.pub(), d.getString("produce_id"))

    /** A DeviceGroupPo: the group as the list names devices (device_id is the group's id). */
    fun groupView(g: JSONObject): JSONObject = withProduct(g.pub(), g.getString("produce_id"))
        .fluentPut("device_id", g["device_group_id"]).fluentPut("device_name", g["device_group_name"])
        .fluentPut("devices", g.getJSONArray("_devices").map { JSONObject().fluentPut("device_id", it) })

    private fun withProduct(o: JSONObject, pid: String?): JSONObject {
        val p = product(pid) ?: return o
        o.putIfAbsent("network", p["network"])
        o.putIfAbsent("device_model_name", p["device_model_name"])
        o.putIfAbsent("mpass_url", p.getJSONArray("mpass")?.getJSONObject(0)?.getString("mpass_url"))
        return o.fluentPut("device_model_icon", p["icon"]).fluentPut("mpass", p["mpass"])
    }
}

/** A copy without the server's own "_" keys. */
fun JSONObject.pub(): JSONObject = JSONObject(true).also { o -> forEach { (k, v) -> if (!k.startsWith("_")) o[k] = v } }

internal fun <T> List<T>.page(page: Int, size: Int) = drop((page - 1).coerceAtLeast(0) * size).take(size)
