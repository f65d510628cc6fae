/*
 * Extension functions on Repository that save server data as JSON strings in the httpMMKV store,
 * each under its own fixed key, and read it back with fastjson. The login record is also held in a
 * file-level variable, so storage is read only until a value is found. Reading or setting the
 * login passes the user id to NetApi and MpaasApi. initDeviceModels joins the cached model list
 * with a server fetch.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.ConfigPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.DeviceModelPo
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.http.pojo.DomainDnsPo
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import com.mivirix.app.lib.http.pojo.VideoChannel
import com.mivirix.app.lib.http.pojo.VideoModel
import com.mivirix.app.lib.repository.Repository.Companion.httpMMKV
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.common.utils.toJson
import com.mivirix.net.api.NetApi
import com.mivirix.tiny.mpaas.api.MpaasApi
import kotlinx.coroutines.CoroutineScope
import rxhttp.async

//region http缓存
/**
 * 获取用户登录token
 * */
fun Repository.getToken(): String {
    // Returns an empty string, not null, when no login record is held or stored.
    return getLoginInfo()?.token ?: ""
}
/**
 * In-memory copy shared by getLoginInfo and setLoginInfo; while it is null, the next getLoginInfo
 * call reads storage again.
 */
private var loginInfo: LoginPo? = null
fun Repository.getLoginInfo(): LoginPo? {
    if (loginInfo == null) {
        // Only reached while the in-memory copy is null; a missing key leaves it null.
        loginInfo = httpMMKV?.getString("loginInfo", null)?.run {
                JSON.parseObject(this).toJavaObject(LoginPo::class.java)
            }
    }
    (loginInfo as LoginPo?)?.let {
        NetApi.setUserId(it.uid.toString())
        MpaasApi.setUserId(it.uid.toString())
        return it
    }
    return null
}

fun Repository.setLoginInfo(loginPo: LoginPo?) {
    // Passing null clears the in-memory copy and passes null to putString, but leaves the user ids
    // already set on NetApi and MpaasApi unchanged.
    loginInfo = loginPo
    loginPo?.let {
        NetApi.setUserId(loginPo.uid.toString())
        MpaasApi.setUserId(loginPo.uid.toString())
    }
    httpMMKV?.putString("loginInfo",loginPo?.toJson())
}

/**
 * 缓存配置信息
 * */
fun Repository.setConfigInLocal(configPo: ConfigPo) {
    httpMMKV?.putString("configPo",configPo.toJson())
}

fun Repository.getConfigInLocal(): ConfigPo? {
    // Any exception while reading or parsing is caught: the configPo entry is deleted so the same
    // value is not parsed again, and null is returned.
    return try {
        JSON.parseObject(httpMMKV?.getString("configPo",null)).toJavaObject(ConfigPo::class.java)
    }catch (e: Exception){
        e.printStackTrace()
        httpMMKV?.removeValueForKey("configPo")
        null
    }
}

/**
 * 保存最优的dns域名地址
 * */
fun Repository.setSuggessDns(domainDnsPo: DomainDnsPo) {
    httpMMKV?.putString("dnsDomain", domainDnsPo.toJson())
}

/**
 * Same recovery as getConfigInLocal: on any exception the dnsDomain entry is deleted and null is
 * returned.
 */
fun Repository.getSuggessDnsInLocal(): DomainDnsPo? = try {
    httpMMKV?.getString("dnsDomain", null).let { JSON.parseObject(it).toJavaObject(
        DomainDnsPo::class.java) }
}catch (e: Exception){
    e.printStackTrace()
    httpMMKV?.removeValueForKey("dnsDomain")
    null
}

@Deprecated("")
fun Repository.getAllDeviceModelsInLocal(): List<DeviceModelPo>? {
    val data = httpMMKV?.getString("model",null) ?: return null
    return JSONObject.parseArray(data).toJavaList(DeviceModelPo::class.java)
}

fun Repository.getAllDeviceModelsV2InLocal(): List<DeviceModelV2Po>? {
    val data = httpMMKV?.getString("model_v2",null) ?: return null
    return JSONObject.parseArray(data).toJavaList(DeviceModelV2Po::class.java)
}

/** The device models into DeviceModelManage, as the start with a stored login and every sign-in load them before home. */
suspend fun Repository.initDeviceModels(scope: CoroutineScope) {
    // With a cached list, DeviceModelManage is initialised twice, first from the cache and then
    // with the server list. Either branch suspends until the server replies.
    val devices = getAllDeviceModelsV2InLocal()
    //先使用本地缓存的设备型号，再从服务器刷新
    if (devices == null) {
        // No cache: DeviceModelManage gets no models until the server request through
        // globalRepository completes.
        DeviceModelManage.init(Repository.globalRepository.getAllDeviceModelV2().await())
    } else {
        DeviceModelManage.init(devices)
        getAllDeviceModelV2().async(scope).await().let {
            DeviceModelManage.init(it)
        }
    }
}

/**
 * 获取本地房间信息
 * */
fun Repository.getRoomListInLocal(): List<RoomPo>? {
    val data = httpMMKV?.getString("rooms", null) ?: return null
    return JSONObject.parseArray(data).toJavaList(RoomPo::class.java)
}

@Deprecated("")
fun Repository.getUserDeviceListInLocal(): UserDevicesPo? {
    val data = httpMMKV?.getString("device_list", null) ?: return null
    return JSONObject.parseObject(data).toJavaObject(UserDevicesPo::class.java)
}

fun Repository.getUserDeviceGroupListInLocal(): UserDevicesPo? {
    val data = httpMMKV?.getString("device_group_list", null) ?: return null
    return JSONObject.parseObject(data).toJavaObject(UserDevicesPo::class.java)
}

fun Repository.setUserDeviceGroupListInLocal(userDevicesPo: UserDevicesPo) {
    httpMMKV?.putString("device_group_list", userDevicesPo.toJson())
}

/**
 * Does nothing if no group list is stored. For each id, each of the four lists loses only its
 * first entry with that deviceId, so ids a and b remove at most eight entries. The list is written
 * back once, after the loop.
 */
fun Repository.rmDeviceFromGroupListInLocal(vararg deviceIds: String) {
    getUserDeviceGroupListInLocal()?.run {
        for (deviceId in deviceIds) {
            bindDevices.find { it.deviceId == deviceId }?.also {
                bindDevices.remove(it)
            }
            groupDevices.find { it.deviceId == deviceId }?.also {
                groupDevices.remove(it)
            }
            shareDevices.find { it.deviceId == deviceId }?.also {
                shareDevices.remove(it)
            }
            shareGroupDevices.find { it.deviceId == deviceId }?.also {
                shareGroupDevices.remove(it)
            }
        }
        setUserDeviceGroupListInLocal(this)
    }
}


fun Repository.getPrivacyAgreementInLocal(): AgreementPo? {
    val data = httpMMKV?.getString("agreement", null) ?: return null
    return JSONObject.parseObject(data).toJavaObject(AgreementPo::class.java)
}

fun Repository.setCountryListInLocal(countryList: List<CountryPo>){
    httpMMKV?.putString("country_list", countryList.toJson())
}

/**
 * The value is stored as a JSON array, yet only its first country is returned, or null when the
 * array is empty or nothing is stored.
 */
fun Repository.getCountryListInLocal(): CountryPo? {
    (httpMMKV?.getString("country_list", null))?.let {
        return JSONObject.parseArray(it, CountryPo::class.java).firstOrNull()
    }
    return null
}

fun Repository.setVideoChannelListInLocal(videoChannel: List<VideoChannel>){
    httpMMKV?.putString("video_channel", videoChannel.toJson())
}

fun Repository.getVideoChannelListInLocal(): List<VideoChannel>? {
    val data = httpMMKV?.getString("video_channel", null) ?: return null
    return JSONObject.parseArray(data).toJavaList(VideoChannel::class.java)
}

/**
 * Saved under video_list as a JSON array; getVideoListInLocal returns null if nothing was saved.
 */
fun Repository.setVideoListInLocal(videos: List<VideoModel>){
    httpMMKV?.putString("video_list", videos.toJson())
}

fun Repository.getVideoListInLocal(): List<VideoModel>? {
    val data = httpMMKV?.getString("video_list", null) ?: return null
    return JSONObject.parseArray(data).toJavaList(VideoModel::class.java)
}


//endregion
