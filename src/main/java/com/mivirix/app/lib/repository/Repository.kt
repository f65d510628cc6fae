package com.mivirix.app.lib.repository

import androidx.lifecycle.RxLifeScope
import com.alibaba.fastjson.JSONObject
import com.google.firebase.messaging.FirebaseMessaging
import com.mivirix.app.AppParams
import com.mivirix.app.lib.device.group.abs.GroupDevice
import com.mivirix.app.lib.http.HttpModel
import com.mivirix.app.lib.http.IHttpModel
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.ConfigPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.DeviceModelPo
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.http.pojo.DomainDnsPo
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.http.pojo.VideoChannel
import com.mivirix.app.lib.http.pojo.VideoModel
import com.mivirix.app.lib.utils.isShareDevice
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.DeviceManage
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.GlobalScope
import rxhttp.IAwait

/**
 * The data layer of a screen: every cloud request goes to HttpModel; the answers that are read
 * again offline are kept in MMKV on the way back. [scope] runs the work it starts itself.
 */
class Repository(private val scope: RxLifeScope? = null) : IHttpModel by HttpModel {

    /** Runs [write] with each successful answer before handing it on. */
    private fun <T> IAwait<T>.keep(write: (T) -> Unit): IAwait<T> = object : IAwait<T> {
        override suspend fun await(): T = this@keep.await().also(write)
    }

    override suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>> =
        HttpModel.getAllDeviceModel().keep { httpMMKV?.putString("model", it.toJson()) }

    override suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>> =
        HttpModel.getAllDeviceModelV2().keep { httpMMKV?.putString("model_v2", it.toJson()) }

    override suspend fun getPrivacyAgreement(): IAwait<AgreementPo> =
        HttpModel.getPrivacyAgreement().keep { httpMMKV?.putString("agreement", it.toJson()); AppParams.agreement = it }

    override suspend fun getRoomList(): IAwait<List<RoomPo>> =
        HttpModel.getRoomList().keep { httpMMKV?.putString("rooms", it.toJson()) }

    override suspend fun getCountryList(): IAwait<CountryPo> =
        HttpModel.getCountryList().keep { setCountryListInLocal(listOf(it)) }

    override suspend fun getDnsDomain(): IAwait<DomainDnsPo> = HttpModel.getDnsDomain().keep { setSuggessDns(it) }

    override suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo> = HttpModel.getDnsDomainByCn().keep { setSuggessDns(it) }

    override suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo> =
        HttpModel.getConfigByCurrentDomain().keep { setConfigInLocal(it) }

    override suspend fun getConfigByUs(): IAwait<ConfigPo> = HttpModel.getConfigByUs().keep { setConfigInLocal(it) }

    override suspend fun getConfigByCn(): IAwait<ConfigPo> = HttpModel.getConfigByCn().keep { setConfigInLocal(it) }

    /** The first page is kept for showing offline. */
    override suspend fun getVideosList(channelId: String?, page: Int, pageCount: Int): IAwait<List<VideoModel>> =
        HttpModel.getVideosList(channelId, page, pageCount).keep { if (page <= 1) setVideoListInLocal(it) }

    override suspend fun getChannelsList(): IAwait<List<VideoChannel>> =
        HttpModel.getChannelsList().keep { setVideoChannelListInLocal(it) }

    /** A device whose unbinding fails is kept as a local device instead. */
    override suspend fun toUnbindDevice(deviceId: String, deviceKey: String): IAwait<JSONObject> =
        ToUnbindDeviceAwait(HttpModel.toUnbindDevice(deviceId, deviceKey), this, deviceId)

    override suspend fun wechatLoginByCode(user_term_version: String, user_privacy_version: String, code: String): IAwait<LoginPo> =
        WechatLoginAwait(HttpModel.wechatLoginByCode(user_term_version, user_privacy_version, code), this)

    @get:JvmName("sceneNewListAwait")
    val sceneNewList: IAwait<List<SceneNewPo>> get() = getSceneNewList()

    /** Sends this phone's push token to the cloud. Throws when push is not set up. */
    fun updateJpushRegisterId() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            if (!pushToken.isNullOrBlank()) (scope ?: RxLifeScope(GlobalScope)).launch({ toFixJpushId(pushToken).await() })
        }
    }

    /** Unbinds [deviceId] in the cloud (a shared one is only dropped), then here. */
    suspend fun unbindDevice(deviceId: String) {
        val device = DeviceManage.findDeviceById(deviceId) ?: return
        if (device.isShareDevice) {
            DeviceManage.rmDevice(device)
            return
        }
        toUnbindDevice(deviceId, device.deviceKey ?: "").await()
        device.unbind()
    }

    suspend fun fixDeviceName(deviceId: String, name: String) {
        if (DeviceManage.findDeviceById(deviceId) is GroupDevice) toFixGroupName(deviceId, name).await()
        else toFixDeviceProperty(deviceId, name, null, null).await()
    }

    companion object {
        @get:JvmName("globalRepositoryInstance")
        val globalRepository: Repository by lazy { Repository() }

        @JvmStatic
        fun getGlobalRepository() = globalRepository

        /** Answers kept from the cloud and the login; cleared on logout. */
        val httpMMKV: MMKV? get() = MMKV.mmkvWithID("http_cache")
        val localBleDeviceMMKV: MMKV? get() = MMKV.mmkvWithID("local_ble_device")
        val localSceneMMKV: MMKV? get() = MMKV.mmkvWithID("local_scene")
        internal val bleThirdDeviceMMKV: MMKV? get() = MMKV.mmkvWithID("ble_third_device")

        /** Kept across logout: the debug server, the device each user controls from a widget. */
        @get:JvmName("backLoginNoClearDataMMKVInstance")
        val backLoginNoClearDataMMKV: MMKV? get() = MMKV.mmkvWithID("back_login_no_clear")

        @JvmStatic
        fun getBackLoginNoClearDataMMKV() = backLoginNoClearDataMMKV

        @JvmStatic
        fun getSyncBleDeviceOfflineMMKV(): MMKV? = MMKV.mmkvWithID("sync_ble_device_offline")

        /** The Wi-Fi passwords entered, by SSID. */
        @JvmStatic
        fun getWifiMMKV(): MMKV? = MMKV.mmkvWithID("wifi_info")

        /** Forgets the login and every user's cache; backLoginNoClearDataMMKV and the Wi-Fi passwords stay. */
        @JvmStatic
        fun clearAllMMKV() {
            globalRepository.setLoginInfo(null)
            listOf(httpMMKV, localBleDeviceMMKV, localSceneMMKV, bleThirdDeviceMMKV, getSyncBleDeviceOfflineMMKV(),
                MMKV.defaultMMKV()).forEach { it?.clearAll() }
        }
    }
}
