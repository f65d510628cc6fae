/*
 * Declares the cloud calls, each giving an IAwait whose suspending await yields the answer. All
 * are suspend functions except the seven from getSceneNewList to getAmazonLinkAuthCode, which are
 * plain functions, so they can be called outside a coroutine and only their await suspends. Typed
 * answers use this package's pojo classes. The to-prefixed calls answer with the raw JSONObject,
 * except the three toLogin calls (LoginPo), toSetPushSetting (PushSettingPo), and toHidePoint and
 * the video calls (String). newAwait can turn a raw String body into any of these types by reading
 * the envelope's info.
 */
package com.mivirix.app.lib.http

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.AppUpdatePo
import com.mivirix.app.lib.http.pojo.AutoConditionPo
import com.mivirix.app.lib.http.pojo.CityPo
import com.mivirix.app.lib.http.pojo.ConfigPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.DeviceInfoPo
import com.mivirix.app.lib.http.pojo.DeviceModelPo
import com.mivirix.app.lib.http.pojo.DeviceModelV2Po
import com.mivirix.app.lib.http.pojo.DomainDnsPo
import com.mivirix.app.lib.http.pojo.FirmwareVersionInfoPo
import com.mivirix.app.lib.http.pojo.GroupDeviceInfoPo
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.http.pojo.MissionsPo
import com.mivirix.app.lib.http.pojo.PushMessagePo
import com.mivirix.app.lib.http.pojo.PushSettingPo
import com.mivirix.app.lib.http.pojo.RoomPo
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.http.pojo.TimeZoneModelPo
import com.mivirix.app.lib.http.pojo.UserDevicesPo
import com.mivirix.app.lib.http.pojo.UserInfoPo
import com.mivirix.app.lib.http.pojo.VideoChannel
import com.mivirix.app.lib.http.pojo.VideoModel
import rxhttp.IAwait

/** Every cloud request; HttpModel builds them, Repository hands them on. */
interface IHttpModel {
    suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>>
    /**
     * Each entry is a device type holding its models; getAllDeviceModel gives the flat v1 list
     * instead.
     */
    suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>>
    suspend fun getPrivacyAgreement(): IAwait<AgreementPo>
    /**
     * Answers with own and shared devices and groups in one UserDevicesPo, the same type
     * getUserGroupDeviceList returns.
     */
    suspend fun getUserDeviceList(): IAwait<UserDevicesPo>
    /**
     * Gives one device's name, icon, theme list and firmware; getSigleModelInfo answers with the
     * same DeviceInfoPo type, looked up by product id instead.
     */
    suspend fun getDviceInfo(deviceId: String): IAwait<DeviceInfoPo>
    /**
     * RoomPo.roomId is an Int. Of the calls below that take a room id, only toDeleteRoom takes it
     * as an Int; every other one takes a String, so callers convert.
     */
    suspend fun getRoomList(): IAwait<List<RoomPo>>
    suspend fun getUserInfo(): IAwait<UserInfoPo>
    suspend fun getSupportPidList(): IAwait<List<String>>
    /**
     * The answer holds the list and guessCountryNumberCode; CountryPo.getDefaultCountry covers the
     * time before it arrives.
     */
    suspend fun getCountryList(): IAwait<CountryPo>
    suspend fun getSigleModelInfo(produceId: String): IAwait<DeviceInfoPo>
    suspend fun getAppVersionInfo(): IAwait<AppUpdatePo>
    /**
     * The timestamp comes back as a 32-bit Int.
     */
    suspend fun getServerTimestamp(): IAwait<Int>
    /**
     * Both checks answer with a Boolean. Every call here that takes a phone number also takes a
     * country number code, under one of several parameter names.
     */
    suspend fun checkEmailVerificationCode(mail: String, code: String, function: Int): IAwait<Boolean>
    suspend fun checkPhoneVerificationCode(phone: String, code: String, function: Int, country_number_code: String): IAwait<Boolean>
    suspend fun getAuthCode(): IAwait<String>
    /**
     * Same result type as getSceneNewList, but this one suspends.
     */
    suspend fun getSceneList():IAwait<List<SceneNewPo>>
    /**
     * version and additional_detail may be null; the other three are required.
     */
    suspend fun toAddBindDevice(deviceId: String, deviceKey: String, produceId: String, version: String?, additional_detail: JSONObject?):IAwait<JSONObject>
    suspend fun toUnbindDevice(deviceId: String, deviceKey: String):IAwait<JSONObject>
    suspend fun toAddRoom(roomName: String):IAwait<JSONObject>
    /**
     * Device ids and group ids go in separate calls, each taking an array, so several can be added
     * or removed at once.
     */
    suspend fun toAddRoomDevice(roomId: String, deviceIds :Array<String>):IAwait<JSONObject>
    suspend fun toAddRoomDeviceGroup(roomId: String, groupIds :Array<String>):IAwait<JSONObject>
    suspend fun toDeleteRoomDeviceGroup(roomId: String, groupIds :Array<String>):IAwait<JSONObject>
    suspend fun toDeleteRoomDevice(roomId: String, deviceIds :Array<String>):IAwait<JSONObject>
    /**
     * Takes the new name together with four id arrays, so one request can rename a room and change
     * its members; the arrays are non-null, so a side with no change is passed as an empty array.
     */
    suspend fun toFixRoomDevice(roomId: String, room_name: String,add:Array<String>, delete:Array<String>,addg:Array<String>, deleteg:Array<String>):IAwait<JSONObject>
    suspend fun toDeleteRoom(roomId: Int):IAwait<JSONObject>
    suspend fun toEditRoomName(roomId: String, room_name: String):IAwait<JSONObject>
    suspend fun toGetBindPhoneCode(phone:String, countryNumber:String):IAwait<JSONObject>
    suspend fun toGetBindEmailCode(email:String):IAwait<JSONObject>
    /**
     * The term and privacy version pair goes with every sign-up and login call here, including the
     * third-party ones further down.
     */
    suspend fun toLoginTemp(passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>
    suspend fun toLoginByEmail(email: String, passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>
    suspend fun toLoginByPhone(phone: String, passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>
    suspend fun toRegisterByEmail(code: String, email: String, passwd: String, user_term_version: String, user_privacy_version: String):IAwait<JSONObject>
    suspend fun toRegisterByPhone(code: String, phone: String, passwd: String, countryNumber:String, user_term_version: String, user_privacy_version: String):IAwait<JSONObject>
    /**
     * Unlike the phone variant, this call accepts a null country code.
     */
    suspend fun toSendEmailCodeWithRegister(mail: String, country_number_code: String?):IAwait<JSONObject>
    suspend fun toSendPhoneCodeWithRegister(phone: String, country_number_code: String):IAwait<JSONObject>
    suspend fun toSendEmailCodeWithForget(mail: String):IAwait<JSONObject>
    suspend fun toSendPhoneCodeWithForget(phone: String, country_number: String):IAwait<JSONObject>
    suspend fun toResetPwdByEmail(mail: String, code: String, password: String):IAwait<JSONObject>
    suspend fun toResetPwdByPhone(phone: String, code: String, password: String, country_number_code: String):IAwait<JSONObject>
    suspend fun toDeleteAccount():IAwait<JSONObject>
    /**
     * The picture travels as Base64 text, not as a multipart upload.
     */
    suspend fun toUploadHeadPic(base64: String): IAwait<JSONObject>
    suspend fun toFixUserName(name: String): IAwait<JSONObject>
    suspend fun toTimeZone(timeZone: String, timezoneChangeByUser:Int): IAwait<JSONObject>
    suspend fun toBindShareDevice(deviceId: String, deviceKey: String): IAwait<JSONObject>
    /**
     * Only deviceId is required; the nullable fields can be left null.
     */
    suspend fun toFixDeviceProperty(deviceId: String, deviceName: String?, roomId: String?, mpaasUrl: String?): IAwait<JSONObject>
    suspend fun toDeviceDetails(deviceId:String, deviceName:String?):IAwait<JSONObject>
    suspend fun toFixDeviceMpaas(deviceId: String, deviceName: String?, mpaasUrl: String?): IAwait<JSONObject>
    suspend fun getFirmwareVerInfo(productId: String): IAwait<FirmwareVersionInfoPo>
    suspend fun toUpdateFirmwareVerInfo(deviceId: String, firmwareVersion: String): IAwait<JSONObject>
    suspend fun toBindPhone(phone: String, code: String, country_number: String, pwd:String?) : IAwait<JSONObject>
    suspend fun toBindEmail(email: String, code: String, pwd:String?): IAwait<JSONObject>
    suspend fun toFixPwd(oldPwd : String, newPwd: String):IAwait<JSONObject>
    suspend fun toCheckPwd(pwd: String):IAwait<JSONObject>
    suspend fun getDnsDomain(): IAwait<DomainDnsPo>
    suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo>
    suspend fun getUserGroupDeviceList(): IAwait<UserDevicesPo>
    /**
     * A group is created from an array of device ids and a name; the calls after it change one
     * group by its String id.
     */
    suspend fun toCreateGroup(deviceIds: Array<String>, groupName: String): IAwait<JSONObject>
    suspend fun toDeleteGroup(groupId: String): IAwait<JSONObject>
    suspend fun toFixGroupName(groupId: String, groupName: String): IAwait<JSONObject>
    suspend fun toAddGroupDevice(groupId: String, adds: Array<String>): IAwait<JSONObject>
    /**
     * Every field after groupId is nullable, so one call can rename, move and change members, or
     * do just one of these.
     */
    suspend fun toFixGroup(groupId: String, name: String?, roomId: String?, adds: Array<String>?, deletes: Array<String>?): IAwait<JSONObject>
    suspend fun toDeleteGroupDevice(groupId: String, deletes: Array<String>): IAwait<JSONObject>
    suspend fun toChangeGroupRoom(groupId: String, room_id: String): IAwait<JSONObject>
    /**
     * The timer travels as a String; GroupDeviceInfoPo also holds a group's timer as JSON text.
     */
    suspend fun toGroupTiming(groupId: String, timer: String): IAwait<JSONObject>
    suspend fun getGroupDeviceInfo(groupId: String) : IAwait<GroupDeviceInfoPo>
    /**
     * wechatLoginByCode needs only the authorization code, while wechatLogin needs an access token
     * and an openid.
     */
    suspend fun wechatLogin(user_term_version: String, user_privacy_version: String, access_token: String, openid: String): IAwait<LoginPo>
    suspend fun wechatLoginByCode(user_term_version: String, user_privacy_version: String, code: String): IAwait<LoginPo>
    suspend fun faceBookLogin(user_term_version: String, user_privacy_version: String, access_token: String, facebook_user_id: String): IAwait<LoginPo>
    suspend fun googleLogin(user_term_version: String, user_privacy_version: String, id_token: String, google_user_id: String): IAwait<LoginPo>
    fun getSceneNewList(): IAwait<List<SceneNewPo>>
    fun toDeleteScene(sceneId: String): IAwait<JSONObject>
    /**
     * The endpoint arrays use SceneNewPo's item types, and either may be null; in toEditScene
     * every field after sceneId is nullable too.
     */
    fun toCreateScene(sceneName: String, sceneCode: String, device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?, device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?): IAwait<JSONObject>
    fun toEditScene(sceneId: String, sceneName: String?, sceneCode: String?, device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?, device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?): IAwait<JSONObject>
    fun toAlexaLink(alexaCode: String, alexa_redirect_uri: String?): IAwait<JSONObject>
    fun getGoogleLinkAuthCode(): IAwait<JSONObject>
    fun getAmazonLinkAuthCode(redirectUri: String, clientId: String): IAwait<JSONObject>
    /**
     * Three sources for ConfigPo: the current domain and two fixed regions; getDnsDomain and
     * getDnsDomainByCn do the same for the domain alone.
     */
    suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo>
    suspend fun getConfigByUs(): IAwait<ConfigPo>
    suspend fun getConfigByCn(): IAwait<ConfigPo>
    suspend fun getTimeZoneList(): IAwait<TimeZoneModelPo>
    suspend fun getPushSetting(): IAwait<PushSettingPo>
    /**
     * Each switch is a nullable Boolean, while PushSettingPo stores them as 1/0 Ints. The quiet
     * period goes in seconds of the day.
     */
    suspend fun toSetPushSetting(push_enable: Boolean?, warn_enable: Boolean?, info_enable: Boolean?, push_duration_enable: Boolean?, duration_start_second: Int?, duration_end_second: Int?): IAwait<PushSettingPo>
    /**
     * Both message lists page by page number and page size, and each answers with a PushMessagePo.
     */
    suspend fun getPushNotifyList(page: Int, pageCount: Int): IAwait<PushMessagePo>
    suspend fun getPushWranList(page: Int, pageCount: Int): IAwait<PushMessagePo>
    suspend fun toFixJpushId(fcm_device_token: String): IAwait<JSONObject>
    suspend fun toLogout(): IAwait<JSONObject>
    /**
     * The params map is passed as given.
     */
    suspend fun toHidePoint(type: Int, params: Map<String, Any>) : IAwait<String>
    /**
     * channelId may be null.
     */
    suspend fun getVideosList(channelId:String?, page: Int, pageCount: Int): IAwait<List<VideoModel>>
    suspend fun getChannelsList(): IAwait<List<VideoChannel>>
    suspend fun toVideoLike(id: String): IAwait<String>
    suspend fun toVideoDisLike(id: String): IAwait<String>
    /**
     * Sharing takes an Int id, while liking and disliking take the id as a String.
     */
    suspend fun toVideoShare(videoId : Int): IAwait<String>
    suspend fun getAutoList(page: Int): IAwait<List<MissionsPo>>
    /**
     * Creating and updating take a ready-built JSONObject; deleting and toFixAuto take the Int
     * missionId that MissionsPo carries.
     */
    suspend fun toCreateAuto(params: JSONObject): IAwait<JSONObject>
    suspend fun toDeleteAuto(missionId: Int): IAwait<JSONObject>
    suspend fun toUpdateAuto(params: JSONObject): IAwait<JSONObject>
    suspend fun toFixAuto(missionId: Int, name :String?, enable : Int?): IAwait<JSONObject>
    /**
     * CityPo marks letter header rows with id -1, so not every entry is a city.
     */
    suspend fun getCitys(country_number_code: String): IAwait<List<CityPo>>
    /**
     * The Int model id matches MissionsPo.ConditionsItem.deviceModelId.
     */
    suspend fun getAutoDeviceConditionById(device_model_id: Int): IAwait<List<AutoConditionPo>>
    suspend fun getAutoDevice(): IAwait<JSONObject>
    suspend fun getPositionCity(): IAwait<JSONObject>
}
