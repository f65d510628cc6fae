/*
 * Builds and sends the app's requests to its backend through RxHttp, one method per endpoint, and
 * returns an IAwait that callers await for the parsed result. Reads use RxHttp.get with query
 * parameters. Writes use RxHttp.postJson with a JSON body. Most results pass through the
 * toResponse parser into the pojo type in the signature. The object keeps no state of its own:
 * device id, language, package data, GPS position and default time zone are read from utility
 * classes when each request is built, so two calls can send different values. Several endpoints
 * are shared by many methods that differ only in which body keys they send.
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
import com.mivirix.app.lib.utils.DeviceIdUtils
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.GPSUtils
import com.mivirix.common.utils.LanguageUtils
import com.mivirix.common.utils.Lg
import java.util.TimeZone
import rxhttp.IAwait
import rxhttp.toResponse
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp

/**
 * Stateless singleton behind IHttpModel. Callers go through the interface, so adding an endpoint
 * means declaring the method there and overriding it here. Each call builds a fresh request
 * builder.
 */
object HttpModel: IHttpModel {

    /**
     * The product list is parsed as a list of DeviceModelPo and wrapped with newAwait(), as
     * several reads here are. Most POST builders instead return the toResponse await directly.
     */
    override suspend fun getAllDeviceModel(): IAwait<List<DeviceModelPo>> {
        return RxHttp.get(HttpConfig.API_GET_PRODUCT_LIST)
            .toResponse<List<DeviceModelPo>>()
            .newAwait();
    }

    /**
     * Differs from getAllDeviceModel only in the endpoint constant and the element type, so the
     * two lists can be fetched independently.
     */
    override suspend fun getAllDeviceModelV2(): IAwait<List<DeviceModelV2Po>> {
        return RxHttp.get(HttpConfig.API_GET_PRODUCT_LIST_V2)
            .toResponse<List<DeviceModelV2Po>>()
            .newAwait();
    }

    /**
     * lang and package_name are read from LanguageUtils and AppUtils at call time, so a language
     * change takes effect on the next call without rebuilding anything.
     */
    override suspend fun getPrivacyAgreement(): IAwait<AgreementPo> {
        return RxHttp.get(HttpConfig.API_GET_PRIVACY_AGREEMENT)
            .add("lang", LanguageUtils.getLanguage())
            .add("package_name", AppUtils.getPackageName())
            .toResponse<AgreementPo>()
            .newAwait();
    }

    /**
     * The body is parsed as a raw JSONObject, not a pojo, and handed to
     * HttpModelGetUserDeviceListAwait, which yields the IAwait<UserDevicesPo> callers see.
     * getSupportPidList and getUserGroupDeviceList use the same pattern.
     */
    override suspend fun getUserDeviceList(): IAwait<UserDevicesPo>{
        return HttpModelGetUserDeviceListAwait(RxHttp.get(HttpConfig.API_GET_EQUIPMENT_LIST)
            .toResponse<JSONObject>())
    }

    /**
     * device_id goes in the query string. The result type matches getSigleModelInfo, which looks
     * up by product id instead.
     */
    override suspend fun getDviceInfo(deviceId: String): IAwait<DeviceInfoPo>{
        return RxHttp.get(HttpConfig.API_GET_DEV_INFO)
            .add("device_id", deviceId)
            .toResponse<DeviceInfoPo>()
            .newAwait();
    }

    override suspend fun getRoomList(): IAwait<List<RoomPo>>{
        return RxHttp.get(HttpConfig.API_GET_ROOM_LIST)
            .toResponse<List<RoomPo>>()
            .newAwait();
    }

    override suspend fun getUserInfo(): IAwait<UserInfoPo>{
        return RxHttp.get(HttpConfig.API_GET_USER_INFORMATION)
            .toResponse<UserInfoPo>()
            .newAwait();
    }

    /**
     * Same pattern as getUserDeviceList: the raw JSONObject response is wrapped by
     * HttpModelGetSupportPidListAwait to produce the list of strings.
     */
    override suspend fun getSupportPidList(): IAwait<List<String>>{
        return HttpModelGetSupportPidListAwait(RxHttp.get(HttpConfig.API_GET_GET_SUPPORT_PID_LIST)
            .toResponse<JSONObject>())
    }

    /**
     * Coordinates are cut to Int before sending. toInt truncates toward zero, so latitude 22.9
     * becomes 22 and longitude -113.7 becomes -113. Only whole degrees leave the device here,
     * while the login and config calls send full-precision strings.
     */
    override suspend fun getCountryList(): IAwait<CountryPo> {
        var param = RxHttp.get(HttpConfig.API_GET_GET_LISTOFCOUNTRIES)
        // RxHttp's add returns the same builder, so the chained calls change param in place, and
        // discarding their return value loses nothing.
        param.add("lat", GPSUtils.getLatitude().toInt())
            .add("lng", GPSUtils.getLongitude().toInt())
        // The default zone's id (for example "Europe/Berlin") is added only when both the zone and
        // its id are non-null. Otherwise the request goes out with no timezone key.
        val tz = TimeZone.getDefault()
        tz?.let {
            tz.id?.let {
                param.add("timezone", tz.id)
            }
        }
        return param.toResponse<CountryPo>()
            .newAwait()
    }

    /**
     * The product id is sent under device_product_id, the same key getFirmwareVerInfo uses.
     */
    override suspend fun getSigleModelInfo(produceId: String): IAwait<DeviceInfoPo>{
        return RxHttp.get(HttpConfig.API_GET_GET_DEV_MODE_INFO)
            .add("device_product_id", produceId)
            .toResponse<DeviceInfoPo>()
            .newAwait();
    }

    /**
     * Sends the version name from getAppVersionName, while the login, register and bind calls send
     * package_version from getAppVersionCode. Keep the two kinds of version apart when changing
     * either.
     */
    override suspend fun getAppVersionInfo(): IAwait<AppUpdatePo>{
        return RxHttp.get(HttpConfig.API_GET_GET_THE_LATEST_VERSION)
            .add("package_name", AppUtils.getPackageName())
            .add("version", AppUtils.getAppVersionName())
            .add("lang", LanguageUtils.getLanguage())
            .toResponse<AppUpdatePo>()
            .newAwait();
    }

    /**
     * The parsed value is typed Int, so the response data must convert to a 32-bit integer.
     */
    override suspend fun getServerTimestamp(): IAwait<Int>{
        return RxHttp.get(HttpConfig.API_GET_GETTIME)
            .toResponse<Int>()
            .newAwait();
    }

    /**
     * Shares its endpoint with checkPhoneVerificationCode. The email form sends mail, while the
     * phone form sends phone plus country_number_code. function is passed through unchanged as a
     * number.
     */
    override suspend fun checkEmailVerificationCode(mail: String, code: String, function: Int): IAwait<Boolean>{
        return RxHttp.get(HttpConfig.API_GET_CHECK_THE_VERIFICATION_CODE)
            .add("mail", mail)
            .add("code", code)
            .add("function", function)
            .toResponse<Boolean>()
            .newAwait();
    }

    /**
     * Same request as the email check, with phone and country_number_code in place of mail. The
     * country code is required here.
     */
    override suspend fun checkPhoneVerificationCode(phone: String, code: String, function: Int, country_number_code: String): IAwait<Boolean>{
        return RxHttp.get(HttpConfig.API_GET_CHECK_THE_VERIFICATION_CODE)
            .add("phone", phone)
            .add("code", code)
            .add("function", function)
            .add("country_number_code", country_number_code)
            .toResponse<Boolean>()
            .newAwait();
    }

    /**
     * Takes no parameters. The parsed data is returned as a String.
     */
    override suspend fun getAuthCode(): IAwait<String> {
        return RxHttp.get(HttpConfig.API_GET_AUTH_CODE)
            .toResponse<String>()
            .newAwait();
    }

    /**
     * Uses API_GET_SCREEN_LIST, while getSceneNewList uses API_GET_SCENE_LIST. Both parse into
     * List<SceneNewPo>, but this one is suspend and the other is not.
     */
    override suspend fun getSceneList():IAwait<List<SceneNewPo>>{
        return RxHttp.get(HttpConfig.API_GET_SCREEN_LIST)
            .toResponse<List<SceneNewPo>>()
            .newAwait()
    }

    /**
     * Binds a device with id, key and product id. firmware_version and additional_detail are added
     * only when non-null, so a null leaves the key out of the body rather than sending null. For
     * example, version "1.2.3" with a null detail sends device_id, device_key, device_product_id
     * and firmware_version. The detail JSONObject is nested as an object.
     */
    override suspend fun toAddBindDevice(deviceId: String, deviceKey: String, produceId: String, version: String?, additional_detail: JSONObject?):IAwait<JSONObject> {
        val addParam =  RxHttp.postJson(HttpConfig.API_POST_DEVICE_BIND)
            .add("device_id", deviceId)
            .add("device_key", deviceKey)
            .add("device_product_id", produceId)
        // addParam is changed in place, so these conditional adds land in the same body that
        // toResponse sends.
        version?.let {
            addParam.add("firmware_version",version)
        }
        additional_detail?.let {
            addParam.add("additional_detail",additional_detail)
        }
        return addParam.toResponse<JSONObject>()
    }

    /**
     * Sends the same id and key pair that toAddBindDevice sends, with no product or firmware
     * fields.
     */
    override suspend fun toUnbindDevice(deviceId: String, deviceKey: String):IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_DEVICE_UN_BIND)
            .add("device_id", deviceId)
            .add("device_key", deviceKey)
            .toResponse<JSONObject>()
    }

    /**
     * Creates a room from its name alone. The server response comes back as a raw JSONObject.
     */
    override suspend fun toAddRoom(roomName: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_ADD)
            .add("room_name", roomName)
            .toResponse<JSONObject>()
    }

    /**
     * The room edit endpoint is shared by six methods. Each sends room_id plus only the key for
     * its change, so this one sends the device id array under add. For example, roomId "7" with
     * ["d1","d2"] sends {"room_id":"7","add":["d1","d2"]}.
     */
    override suspend fun toAddRoomDevice(roomId: String, deviceIds :Array<String>):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("add", deviceIds)
            .toResponse<JSONObject>()
    }

    /**
     * Group ids go under device_group_add, so the same edit endpoint adds groups instead of single
     * devices.
     */
    override suspend fun toAddRoomDeviceGroup(roomId: String, groupIds :Array<String>):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("device_group_add", groupIds)
            .toResponse<JSONObject>()
    }

    /**
     * Group removal uses device_group_delete on the shared room edit endpoint.
     */
    override suspend fun toDeleteRoomDeviceGroup(roomId: String, groupIds :Array<String>):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("device_group_delete", groupIds)
            .toResponse<JSONObject>()
    }

    /**
     * Device removal uses delete on the shared room edit endpoint.
     */
    override suspend fun toDeleteRoomDevice(roomId: String, deviceIds :Array<String>):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("delete", deviceIds)
            .toResponse<JSONObject>()
    }

    /**
     * Sends all five change keys at once, even when some arrays are empty. One request can
     * therefore rename the room and move devices and groups both ways. An empty array is still
     * present in the body as [].
     */
    override suspend fun toFixRoomDevice(roomId: String, room_name: String,add:Array<String>, delete:Array<String>,addg:Array<String>, deleteg:Array<String>):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("add", add)
            .add("delete", delete)
            .add("device_group_add", addg)
            .add("device_group_delete", deleteg)
            .add("room_name", room_name)
            .toResponse<JSONObject>()
    }

    /**
     * roomId is an Int here, so room_id is sent as a JSON number, while the edit methods send it
     * as a string.
     */
    override suspend fun toDeleteRoom(roomId: Int):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_REMOVE)
            .add("room_id", roomId)
            .toResponse<JSONObject>()
    }

    /**
     * Sends only room_id and room_name, so the room's devices and groups are not part of the body.
     */
    override suspend fun toEditRoomName(roomId: String, room_name: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_ROOM_EDIT)
            .add("room_id", roomId)
            .add("room_name", room_name)
            .toResponse<JSONObject>()
    }

    /**
     * Sent as a JSON POST even though the constant's name says GET. The phone form adds
     * country_number_code, and toGetBindEmailCode sends only mail.
     */
    override suspend fun toGetBindPhoneCode(phone:String, countryNumber:String):IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_GET_GET_CODE)
            .add("phone", phone)
            .add("country_number_code", countryNumber)
            .toResponse<JSONObject>()
    }

    /**
     * Same endpoint as toGetBindPhoneCode, with only the mail key.
     */
    override suspend fun toGetBindEmailCode(email:String):IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_GET_GET_CODE)
            .add("mail", email)
            .toResponse<JSONObject>()
    }

    /**
     * Temporary login sends no mail or phone. The account is identified by the client id from
     * DeviceIdUtils and passwd, along with the device-context fields the other logins send. lat
     * and lng go as full-precision strings, and package_version comes from the version code.
     */
    override suspend fun toLoginTemp( passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>{
        return RxHttp.postJson(HttpConfig.API_POST_LOGIN_TEMP)
            .add("imei", DeviceIdUtils.getClientId())
            .add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("country_number_code", country_number_code)
            .toResponse<LoginPo>();
    }

    /**
     * Email and phone login share API_POST_LOGIN and the same context fields. They differ only in
     * sending mail or phone. Both send country_number_code, and the response is parsed as LoginPo.
     */
    override suspend fun toLoginByEmail( email: String, passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>{
        return RxHttp.postJson(HttpConfig.API_POST_LOGIN)
            .add("mail", email)
            .add("country_number_code", country_number_code)
            .add("imei", DeviceIdUtils.getClientId())
            .add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<LoginPo>();
    }

    /**
     * Same field set as toLoginByEmail, with phone in place of mail.
     */
    override suspend fun toLoginByPhone( phone: String, passwd: String, user_term_version: String, user_privacy_version: String, country_number_code: String):IAwait<LoginPo>{
        return RxHttp.postJson(HttpConfig.API_POST_LOGIN)
            .add("phone", phone)
            .add("country_number_code", country_number_code)
            .add("imei", DeviceIdUtils.getClientId())
            .add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<LoginPo>();
    }

    /**
     * Email registration sends no country_number_code, unlike toRegisterByPhone. code carries the
     * verification code requested earlier through the code endpoints.
     */
    override suspend fun toRegisterByEmail(code: String, email: String, passwd: String, user_term_version: String, user_privacy_version: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_REGISTRATION)
            .add("mail", email)
            .add("imei", DeviceIdUtils.getClientId())
            .add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("code", code)
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>();
    }

    /**
     * Phone registration adds country_number_code next to phone. The rest of the fields match the
     * email form.
     */
    override suspend fun toRegisterByPhone(code: String, phone: String, passwd: String, countryNumber:String, user_term_version: String, user_privacy_version: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_REGISTRATION)
            .add("phone", phone)
            .add("country_number_code", countryNumber)
            .add("imei", DeviceIdUtils.getClientId())
            .add("passwd", passwd)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("code", code)
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>();
    }


    /**
     * The country code is optional here and is left out of the body when null.
     * toSendPhoneCodeWithRegister always sends it.
     */
    override suspend fun toSendEmailCodeWithRegister(mail: String, country_number_code: String?):IAwait<JSONObject>{
        val addParam =  RxHttp.postJson(HttpConfig.API_POST_CODE)
            .add("mail", mail)
        country_number_code?.let {
            addParam.add("country_number_code",country_number_code)
        }
        return addParam.toResponse<JSONObject>()
    }



    /**
     * Both register-code forms post to API_POST_CODE and differ only in mail versus phone plus
     * country code.
     */
    override suspend fun toSendPhoneCodeWithRegister(phone: String, country_number_code: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_CODE)
            .add("phone", phone)
            .add("country_number_code", country_number_code)
            .toResponse<JSONObject>()
    }

    /**
     * Password-reset codes go to API_POST_PASSWORD rather than API_POST_CODE, so the forgot flow
     * and the register flow use separate endpoints.
     */
    override suspend fun toSendEmailCodeWithForget(mail: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_PASSWORD)
            .add("mail", mail)
            .toResponse<JSONObject>()
    }

    /**
     * The phone form of the reset code sends country_number_code taken from the country_number
     * parameter.
     */
    override suspend fun toSendPhoneCodeWithForget(phone: String, country_number: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_PASSWORD)
            .add("phone", phone)
            .add("country_number_code", country_number)
            .toResponse<JSONObject>()
    }

    /**
     * Sends mail, code and the new password in one request. The new password goes under passwd,
     * the same key the login calls use.
     */
    override suspend fun toResetPwdByEmail(mail: String, code: String, password: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_SET_NEW_PASSWORD)
            .add("mail", mail)
            .add("code", code)
            .add("passwd", password)
            .toResponse<JSONObject>()
    }

    /**
     * The phone form also needs country_number_code, as the other phone requests do.
     */
    override suspend fun toResetPwdByPhone(phone: String, code: String, password: String, country_number_code: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_SET_NEW_PASSWORD)
            .add("phone", phone)
            .add("code", code)
            .add("passwd", password)
            .add("country_number_code", country_number_code)
            .toResponse<JSONObject>()
    }

    /**
     * Sends an empty JSON body. The endpoint constant alone selects the operation.
     */
    override suspend fun toDeleteAccount():IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_CANCEL_ACCOUNT)
            .toResponse<JSONObject>()
    }

    /**
     * The three profile updates share one endpoint, and each sends only its own field, so the
     * other profile fields are absent from the body. The avatar travels as a base64 string.
     */
    override suspend fun toUploadHeadPic(base64: String): IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_UPLOAD_PERSONAL_INFORMATION)
            .add("avatar", base64)
            .toResponse<JSONObject>()
    }

    /**
     * Only nickname is sent, so avatar and timezone are not in the body.
     */
    override suspend fun toFixUserName(name: String): IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_UPLOAD_PERSONAL_INFORMATION)
            .add("nickname", name)
            .toResponse<JSONObject>()
    }

    /**
     * The zone string is sent as given, and timezoneChangeByUser goes as a number flag next to it.
     */
    override suspend fun toTimeZone(timeZone: String, timezoneChangeByUser:Int): IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_UPLOAD_PERSONAL_INFORMATION)
            .add("timezone", timeZone)
            .add("timezone_change_by_user", timezoneChangeByUser)
            .toResponse<JSONObject>()
    }

    /**
     * Shared-device binding uses its own endpoint and sends only id and key, with no product id or
     * firmware version.
     */
    override suspend fun toBindShareDevice(deviceId: String, deviceKey: String): IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_QRCODESHARING)
            .add("device_id", deviceId)
            .add("device_key", deviceKey)
            .toResponse<JSONObject>()
    }

    /**
     * The device edit endpoint is shared by three methods. device_id is always sent, and each null
     * optional is left out. mpaasUrl goes under the key "mpass_url" as spelled here. For example,
     * name "Lamp" with a null room and URL sends {"device_id":…, "device_name":"Lamp"}.
     */
    override suspend fun toFixDeviceProperty(deviceId: String, deviceName: String?, roomId: String?, mpaasUrl: String?): IAwait<JSONObject>{
        val postRequest = RxHttp.postJson(HttpConfig.API_POST_DEVICE_EDIT)
            .add("device_id",deviceId)
        deviceName?.let {
            postRequest.add("device_name", deviceName)
        }
        roomId?.let {
            postRequest.add("room_id", roomId)
        }
        mpaasUrl?.let {
            postRequest.add("mpass_url", mpaasUrl)
        }
        return postRequest.toResponse<JSONObject>()
    }

    /**
     * A narrower form of toFixDeviceProperty that can change only the name. A null name sends
     * device_id alone.
     */
    override suspend fun toDeviceDetails(deviceId:String, deviceName:String?):IAwait<JSONObject> {
        val postRequest = RxHttp.postJson(HttpConfig.API_POST_DEVICE_EDIT)
            .add("device_id",deviceId)

        deviceName?.let {
            postRequest.add("device_name", deviceName)
        }
        return postRequest.toResponse<JSONObject>()
    }

    /**
     * Same as toFixDeviceProperty without the room key. The URL uses the same "mpass_url" key.
     */
    override suspend fun toFixDeviceMpaas(deviceId: String, deviceName: String?, mpaasUrl: String?): IAwait<JSONObject> {
        val postRequest = RxHttp.postJson(HttpConfig.API_POST_DEVICE_EDIT)
            .add("device_id",deviceId)
        deviceName?.let {
            postRequest.add("device_name", deviceName)
        }
        mpaasUrl?.let {
            postRequest.add("mpass_url", mpaasUrl)
        }
        return postRequest.toResponse<JSONObject>()
    }

    /**
     * Sent as a GET with device_product_id in the query, even though the constant's name says
     * POST. The toResponse await is returned without newAwait.
     */
    override suspend fun getFirmwareVerInfo(productId: String): IAwait<FirmwareVersionInfoPo> {
        val param = RxHttp.get(HttpConfig.API_POST_GET_FIRMWARE_VER_INFO)
            .add("device_product_id", productId)
        return param.toResponse<FirmwareVersionInfoPo>()
    }

    /**
     * Sends the device id and the version string it now runs, and returns the raw JSONObject
     * response.
     */
    override suspend fun toUpdateFirmwareVerInfo(deviceId: String, firmwareVersion: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIRMWARE_UPGRADE_RESULT)
            .add("device_id", deviceId)
            .add("firmware_version", firmwareVersion)
            .toResponse<JSONObject>()
    }

    /**
     * passwd is added first and only when non-null. The remaining fields are chained onto the same
     * builder, so the body holds them all. Key order in a JSON object does not change its meaning.
     */
    override suspend fun toBindPhone(phone: String, code: String, country_number: String, pwd:String?) : IAwait<JSONObject>{
        val addPadam = RxHttp.postJson(HttpConfig.API_POST_BIND_ACCOUNT)
        pwd?.let {
            addPadam.add("passwd", pwd)
        }
        return  addPadam.add("phone", phone)
                        .add("country_number_code", country_number)
                        .add("imei", DeviceIdUtils.getClientId())
                        .add("code", code)
                        .add("lang", LanguageUtils.getLanguage())
                        .add("platform", "android")
                        .add("code", code)
                        .add("lat", GPSUtils.getLatitude().toString())
                        .add("lng", GPSUtils.getLongitude().toString())
                        .add("package_name", AppUtils.getPackageName())
                        .add("package_version", AppUtils.getAppVersionCode())
                        .toResponse<JSONObject>()
    }

    /**
     * Email counterpart of toBindPhone with the same optional passwd handling and context fields,
     * minus country_number_code.
     */
    override suspend fun toBindEmail(email: String, code: String, pwd:String?): IAwait<JSONObject>{
        val addPadam = RxHttp.postJson(HttpConfig.API_POST_BIND_ACCOUNT)
        pwd?.let {
            addPadam.add("passwd", pwd)
        }
        return  addPadam.add("mail", email)
            .add("imei", DeviceIdUtils.getClientId())
            .add("code", code)
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("code", code)
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("package_version", AppUtils.getAppVersionCode())
            .toResponse<JSONObject>()
    }

    /**
     * The current password goes under old_passwd and the new one under passwd.
     */
    override suspend fun toFixPwd(oldPwd : String, newPwd: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_FIX_PWD)
            .add("old_passwd", oldPwd)
            .add("passwd", newPwd)
            .toResponse<JSONObject>()
    }

    /**
     * Sends one password under passwd to the check endpoint and returns the raw JSONObject.
     */
    override suspend fun toCheckPwd(pwd: String):IAwait<JSONObject>{
        return RxHttp.postJson(HttpConfig.API_POST_CHECK_PWD)
            .add("passwd", pwd)
            .toResponse<JSONObject>()
    }

    /**
     * setDomainToDnsIfAbsent is RxHttp's generated helper for a domain registered under the name
     * Dns. It prefixes that domain only when the path has none. getDnsDomainByCn sends the same
     * path without it, so it resolves against the default base.
     */
    override suspend fun getDnsDomain(): IAwait<DomainDnsPo>{
        return RxHttp.get(HttpConfig.API_GET_DNS)
            .setDomainToDnsIfAbsent()
            .toResponse<DomainDnsPo>()
    }
    /**
     * Same path as getDnsDomain but without the domain helper, so the request goes to whatever
     * base RxHttp applies by default.
     */
    override suspend fun getDnsDomainByCn(): IAwait<DomainDnsPo>{
        return RxHttp.get(HttpConfig.API_GET_DNS)
            .toResponse<DomainDnsPo>()
    }

    /**
     * The group device list is wrapped from a raw JSONObject by
     * HttpModelGetUserGroupDeviceListAwait, the same pattern as getUserDeviceList.
     */
    override suspend fun getUserGroupDeviceList(): IAwait<UserDevicesPo> {
        return HttpModelGetUserGroupDeviceListAwait(RxHttp.get(HttpConfig.API_GET_DEVICE_GROUP_V2)
            .toResponse<JSONObject>())
    }

    /**
     * device_ids goes as a JSON array next to the group name.
     */
    override suspend fun toCreateGroup(deviceIds: Array<String>, groupName: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_CREATE_GROUP)
            .add("device_ids", deviceIds)
            .add("device_group_name", groupName)
            .toResponse<JSONObject>()
    }

    /**
     * Deletes a group by its id alone.
     */
    override suspend fun toDeleteGroup(groupId: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_DELETE_GROUP)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * The group edit endpoint is shared by six methods. All of them send device_group_id, and each
     * adds only the keys for its change, here just the new name.
     */
    override suspend fun toFixGroupName(groupId: String, groupName: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
            .add("device_group_name", groupName)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * Adds devices under add on the shared group edit endpoint.
     */
    override suspend fun toAddGroupDevice(groupId: String, adds: Array<String>): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
            .add("add", adds)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * Each optional argument is added only when non-null, and device_group_id is appended last.
     * For example, name "Kitchen" with adds ["a"] and the rest null sends add, device_group_name
     * and device_group_id.
     */
    override suspend fun toFixGroup(
        groupId: String,
        name: String?,
        roomId: String?,
        adds: Array<String>?,
        deletes: Array<String>?
    ): IAwait<JSONObject> {
        val request = RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
        adds?.let {
            request.add("add", adds)
        }
        deletes?.let {
            request.add("delete", deletes)
        }
        name?.let {
            request.add("device_group_name", name)
        }
        roomId?.let {
            request.add("room_id", roomId)
        }
        return request.add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * Removes devices under delete on the shared group edit endpoint.
     */
    override suspend fun toDeleteGroupDevice(groupId: String, deletes: Array<String>): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
            .add("delete", deletes)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * Moves the group by sending room_id with the group id.
     */
    override suspend fun toChangeGroupRoom(groupId: String, room_id: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
            .add("room_id", room_id)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()
    }

    /**
     * timer is sent as the caller's string unchanged. Its format is up to the caller.
     */
    override suspend fun toGroupTiming(groupId: String, timer: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_FIX_GROUP)
            .add("timer", timer)
            .add("device_group_id", groupId)
            .toResponse<JSONObject>()

    }

    /**
     * device_group_id goes in the query, and the response is parsed as GroupDeviceInfoPo.
     */
    override suspend fun getGroupDeviceInfo(groupId: String) : IAwait<GroupDeviceInfoPo> {
        return RxHttp.get(HttpConfig.API_GET_GROUP_DEVICE_INFO)
            .add("device_group_id", groupId)
            .toResponse<GroupDeviceInfoPo>()
    }

    @Deprecated("失效")
    override suspend fun wechatLogin(
        user_term_version: String,
        user_privacy_version: String,
        access_token: String,
        openid: String
    ): IAwait<LoginPo> {
        return RxHttp.postJson(HttpConfig.API_WECHAT_LOGIN)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("access_token", access_token)
            .add("openid", openid)
            .toResponse<LoginPo>();
    }

    /**
     * Sends a single code instead of an access token and openid. The other fields match
     * wechatLogin.
     */
    override suspend fun wechatLoginByCode(
        user_term_version: String,
        user_privacy_version: String,
        code: String
    ): IAwait<LoginPo> {
        return RxHttp.postJson(HttpConfig.API_WECHAT_LOGIN_BYCODE)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("code", code)
            .toResponse<LoginPo>();
    }

    /**
     * The URL is HttpConfig.DOHOME_DNS_DOMAIN joined with the path, so this login targets that
     * domain instead of resolving a bare path the way the email and phone logins do.
     */
    override suspend fun faceBookLogin(
        user_term_version: String,
        user_privacy_version: String,
        access_token: String,
        facebook_user_id: String
    ): IAwait<LoginPo> {
        return RxHttp.postJson(HttpConfig.DOHOME_DNS_DOMAIN + HttpConfig.API_FACEBOOK_LOGIN)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("access_token", access_token)
            .add("facebook_user_id", facebook_user_id)
            .toResponse<LoginPo>();
    }

    /**
     * Built the same way as faceBookLogin, against DOHOME_DNS_DOMAIN, with id_token and
     * google_user_id as the provider fields.
     */
    override suspend fun googleLogin(
        user_term_version: String,
        user_privacy_version: String,
        id_token: String,
        google_user_id: String
    ): IAwait<LoginPo> {
        return RxHttp.postJson(HttpConfig.DOHOME_DNS_DOMAIN + HttpConfig.API_GOOGLE_LOGIN)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("platform", "android")
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("user_term_version", user_term_version)
            .add("user_privacy_version", user_privacy_version)
            .add("package_version", AppUtils.getAppVersionCode())
            .add("id_token", id_token)
            .add("google_user_id", google_user_id)
            .toResponse<LoginPo>();
    }

    /**
     * Not suspend, like the scene and account-link builders below. Building the request does no
     * network work; the call happens when the returned IAwait is awaited.
     */
    override fun getSceneNewList(): IAwait<List<SceneNewPo>> {
        return RxHttp.get(HttpConfig.API_GET_SCENE_LIST)
            .toResponse<List<SceneNewPo>>()
            .newAwait();
    }

    /**
     * Deletes a scene by scene_id and returns the raw JSONObject.
     */
    override fun toDeleteScene(sceneId: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_SCENE_DELETE)
            .add("scene_id", sceneId)
            .toResponse<JSONObject>();
    }

    /**
     * sceneCode goes under icon_code. The device and group endpoint arrays are added only when
     * non-null and are serialized as JSON arrays of objects.
     */
    override fun toCreateScene(
        sceneName: String,
        sceneCode: String,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        val request = RxHttp.postJson(HttpConfig.API_POST_SCENE_CREATE)
            .add("scene_name", sceneName)
            .add("icon_code", sceneCode)

        device_endpoint?.let {
            request.add("device_endpoint", device_endpoint)
        }

        device_group_endpoint?.let {
            request.add("device_group_endpoint", device_group_endpoint)
        }
        return request.toResponse<JSONObject>();
    }

    /**
     * Only scene_id is required. Each null argument is left out, so the body carries just the
     * parts the caller supplies.
     */
    override fun toEditScene(
        sceneId: String,
        sceneName: String?,
        sceneCode: String?,
        device_endpoint: Array<SceneNewPo.DeviceEndpointItem>?,
        device_group_endpoint: Array<SceneNewPo.GroupEndpointItem>?
    ): IAwait<JSONObject> {
        val request = RxHttp.postJson(HttpConfig.API_POST_SCENE_EDIT)
            .add("scene_id", sceneId)

        sceneName?.let {
            request.add("scene_name", sceneName)
        }

        sceneCode?.let {
            request.add("icon_code", sceneCode)
        }

        device_endpoint?.let {
            request.add("device_endpoint", device_endpoint)
        }

        device_group_endpoint?.let {
            request.add("device_group_endpoint", device_group_endpoint)
        }
        return request.toResponse<JSONObject>();
    }

    /**
     * alexa_redirect_uri is sent only when non-null.
     */
    override fun toAlexaLink(alexaCode: String, alexa_redirect_uri: String?): IAwait<JSONObject> {
        val request = RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK)
            .add("alexa_code", alexaCode)
        alexa_redirect_uri?.let {
            request.add("alexa_redirect_uri", alexa_redirect_uri)
        }
        return request.toResponse<JSONObject>();
    }

    /**
     * Sends a fixed client_id and a fixed redirect_uri, so no caller input reaches this request.
     * getAmazonLinkAuthCode posts to the same endpoint with caller-supplied values.
     */
    override fun getGoogleLinkAuthCode(): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE)
            .add("client_id", "10")
            .add("redirect_uri","https://oauth-redirect.googleusercontent.com/r/example-project-id")
            .toResponse<JSONObject>();
    }

    /**
     * The string templates produce the same text as the arguments, so both values are sent exactly
     * as passed.
     */
    override fun getAmazonLinkAuthCode(redirectUri: String, clientId: String): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE)
            .add("client_id", "${clientId}")
            .add("redirect_uri","${redirectUri}")
            .toResponse<JSONObject>();
    }

    /**
     * The relative literal path resolves against the current base domain. stage is "test" when
     * Lg.isDebug is true and "live" otherwise. The three config methods build identical parameters
     * and differ only in the URL.
     */
    override suspend fun getConfigByCurrentDomain(): IAwait<ConfigPo> {
        val request = RxHttp.get("/api/app/config")
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("stage", if(Lg.isDebug) "test" else "live")
        // timezone is added only when the default zone and its id are non-null, the same check as
        // in getCountryList.
        val tz = TimeZone.getDefault()
        tz?.let {
            tz.id?.let {
                request.add("timezone",tz.id)
            }
        }
        return request.toResponse<ConfigPo>();
    }

    /**
     * Same parameters as getConfigByCurrentDomain, sent to the API_GET_CONFIG_BYUS address.
     */
    override suspend fun getConfigByUs(): IAwait<ConfigPo> {
        val request = RxHttp.get(HttpConfig.API_GET_CONFIG_BYUS)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("stage", if(Lg.isDebug) "test" else "live")
        val tz = TimeZone.getDefault()
        tz?.let {
            tz.id?.let {
                request.add("timezone",tz.id)
            }
        }
        return request.toResponse<ConfigPo>();
    }

    /**
     * Same parameters again, sent to the API_GET_CONFIG_BYCN address.
     */
    override suspend fun getConfigByCn(): IAwait<ConfigPo> {
        val request = RxHttp.get(HttpConfig.API_GET_CONFIG_BYCN)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .add("package_name", AppUtils.getPackageName())
            .add("stage", if(Lg.isDebug) "test" else "live")
        val tz = TimeZone.getDefault()
        tz?.let {
            tz.id?.let {
                request.add("timezone",tz.id)
            }
        }
        return request.toResponse<ConfigPo>();
    }

    /**
     * Only lang is sent, so the zone names follow the current app language.
     */
    override suspend fun getTimeZoneList(): IAwait<TimeZoneModelPo> {
        return RxHttp.get(HttpConfig.TIME_ZONE_LIST)
            .add("lang", LanguageUtils.getLanguage())
            .toResponse<TimeZoneModelPo>();
    }

    /**
     * Takes no parameters, and the response is parsed as PushSettingPo.
     */
    override suspend fun getPushSetting(): IAwait<PushSettingPo> {
        return RxHttp.get(HttpConfig.API_GET_PUSH_SETTING)
            .toResponse<PushSettingPo>();
    }

    /**
     * Each Boolean is sent as 1 or 0, and a null leaves its key out. For example, push true, warn
     * false and the rest null send {"push_enable":1,"warn_enable":0}. The second counts go as
     * given. The updated settings are parsed back as PushSettingPo.
     */
    override suspend fun toSetPushSetting(
        push_enable: Boolean?,
        warn_enable: Boolean?,
        info_enable: Boolean?,
        push_duration_enable: Boolean?,
        duration_start_second: Int?,
        duration_end_second: Int?
    ): IAwait<PushSettingPo> {
        val postRequest = RxHttp.postJson(HttpConfig.API_POST_SET_PUSH_SETTING)
        push_enable?.let {
            postRequest.add("push_enable", if (push_enable) 1 else 0)
        }
        warn_enable?.let {
            postRequest.add("warn_enable", if (warn_enable) 1 else 0)
        }
        info_enable?.let {
            postRequest.add("info_enable", if (info_enable) 1 else 0)
        }
        push_duration_enable?.let {
            postRequest.add("push_duration_enable", if (push_duration_enable) 1 else 0)
        }
        duration_end_second?.let {
            postRequest.add("duration_end_second", duration_end_second)
        }
        duration_start_second?.let {
            postRequest.add("duration_start_second", duration_start_second)
        }
        return postRequest.toResponse<PushSettingPo>();
    }

    /**
     * page and page_count go as numbers. The notify and warn lists differ only in their endpoint.
     */
    override suspend fun getPushNotifyList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        return RxHttp.get(HttpConfig.API_GET_PUSH_NOTIFY_LOG)
            .add("page", page)
            .add("page_count", pageCount)
            .toResponse<PushMessagePo>()
            .newAwait();
    }

    /**
     * Warn-log counterpart of getPushNotifyList with the same paging parameters.
     */
    override suspend fun getPushWranList(page: Int, pageCount: Int): IAwait<PushMessagePo> {
        return RxHttp.get(HttpConfig.API_GET_PUSH_WARN_LOG)
            .add("page", page)
            .add("page_count", pageCount)
            .toResponse<PushMessagePo>()
            .newAwait();
    }

    /**
     * Sends client id, language and position, adds timezone when available, and then adds
     * fcm_device_token to the same builder.
     */
    override suspend fun toFixJpushId(fcm_device_token: String): IAwait<JSONObject> {
        val request = RxHttp.postJson(HttpConfig.API_POST_FIX_USERINFO)
            .add("imei", DeviceIdUtils.getClientId())
            .add("lang", LanguageUtils.getLanguage())
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())

        val tz = TimeZone.getDefault()
        tz?.let {
            tz.id?.let {
                request.add("timezone",tz.id)
            }
        }
        request.add("fcm_device_token", fcm_device_token)
        return request.toResponse<JSONObject>();
    }

    /**
     * Sends only the client id, from DeviceIdUtils.getClientId.
     */
    override suspend fun toLogout(): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_EXIT_LOGOUT)
            .add("imei", DeviceIdUtils.getClientId())
            .toResponse<JSONObject>();
    }

    /**
     * A HEAD request carrying type, the params map under infos, and the version name. The result
     * is read with toStr as a raw string rather than through toResponse.
     */
    override suspend fun toHidePoint(
        type: Int,
        params: Map<String, Any>
    ) : IAwait<String>{
        return RxHttp.head(HttpConfig.API_HEAD_HIDE_POINT)
            .add("type", type)
            .add("infos", params)
            .add("VersionName", AppUtils.getAppVersionName())
            .toStr();
    }

    /**
     * Read with toStr instead of toResponse and then newAwait. channelId is passed to add without
     * the ?.let check used for optional fields elsewhere.
     */
    override suspend fun getVideosList(channelId:String?, page: Int, pageCount: Int): IAwait<List<VideoModel>> {
        return RxHttp.get(HttpConfig.API_GET_VIDEO_LIST)
            .add("page", page)
            .add("page_count", pageCount)
            .add("channel_id", channelId)
            .toStr()
            .newAwait();
    }

    /**
     * Read with toStr and newAwait, like getVideosList, with no parameters.
     */
    override suspend fun getChannelsList(): IAwait<List<VideoChannel>> {
        return RxHttp.get(HttpConfig.API_GET_VIDEO_CHANNELS)
            .toStr()
            .newAwait();
    }

    /**
     * Like and dislike send the video id as a string, while toVideoShare takes an Int, so video_id
     * is a JSON number there.
     */
    override suspend fun toVideoLike(id: String): IAwait<String> {
        return RxHttp.postJson(HttpConfig.API_POST_VIDEO_LIKE)
            .add("video_id", id)
            .toStr();
    }

    /**
     * Same shape as toVideoLike on the dislike endpoint.
     */
    override suspend fun toVideoDisLike(id: String): IAwait<String> {
        return RxHttp.postJson(HttpConfig.API_POST_VIDEO_DISLIKE)
            .add("video_id", id)
            .toStr();
    }

    /**
     * Returns the raw response string from toStr.
     */
    override suspend fun toVideoShare(videoId : Int): IAwait<String> {
        return RxHttp.postJson(HttpConfig.API_POST_VIDEO_SHARE)
            .add("video_id", videoId)
            .toStr();
    }

    /**
     * Sent as a GET with only page, even though the constant's name says POST. No page size is
     * sent.
     */
    override suspend fun getAutoList(page: Int): IAwait<List<MissionsPo>> {
        return RxHttp.get(HttpConfig.API_POST_AUTO_LIST)
            .add("page", page)
            .toResponse<List<MissionsPo>>()
            .newAwait();
    }

    /**
     * addAll copies every top-level key of the caller's JSONObject into the body, so the caller
     * builds the whole structure. toUpdateAuto works the same way against another endpoint.
     */
    override suspend fun toCreateAuto(params: JSONObject): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_CRETEA_AUTO)
            .addAll(params)
            .toResponse<JSONObject>();
    }

    /**
     * mission_id is sent as a number.
     */
    override suspend fun toDeleteAuto(missionId: Int): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_DELETE_AUTO)
            .add("mission_id", missionId)
            .toResponse<JSONObject>();
    }

    /**
     * Same pass-through as toCreateAuto, so the body holds exactly the keys the caller puts in
     * params.
     */
    override suspend fun toUpdateAuto(params: JSONObject): IAwait<JSONObject> {
        return RxHttp.postJson(HttpConfig.API_POST_UPDATE_AUTO)
            .addAll(params)
            .toResponse<JSONObject>();
    }

    /**
     * name is optional, and enable goes under the key "switch". For example, missionId 5 with a
     * null name and enable 0 sends {"mission_id":5,"switch":0}.
     */
    override suspend fun toFixAuto(missionId: Int, name :String?, enable : Int?): IAwait<JSONObject> {
        val addparams =  RxHttp.postJson(HttpConfig.API_POST_FIX_AUTO)
            .add("mission_id", missionId)
        name?.let {
            addparams.add("name",name)
        }
        enable?.let {
            addparams.add("switch",enable)
        }
        return addparams
            .toResponse<JSONObject>();
    }

    /**
     * The country code goes under number_code here, not country_number_code.
     */
    override suspend fun getCitys(country_number_code: String): IAwait<List<CityPo>> {
        return RxHttp.get(HttpConfig.API_GET_CITYS)
            .add("number_code",country_number_code)
            .toResponse<List<CityPo>>()
            .newAwait();
    }

    /**
     * device_model_id goes in the query as a number.
     */
    override suspend fun getAutoDeviceConditionById(device_model_id: Int): IAwait<List<AutoConditionPo>> {
        return RxHttp.get(HttpConfig.API_GET_AUTO_DEVICE_CONDI)
            .add("device_model_id",device_model_id)
            .toResponse<List<AutoConditionPo>>()
            .newAwait();
    }

    /**
     * Takes no parameters and returns the raw JSONObject.
     */
    override suspend fun getAutoDevice(): IAwait<JSONObject> {
        return RxHttp.get(HttpConfig.API_GET_AUTO_DEVICE)
            .toResponse<JSONObject>();
    }

    /**
     * Sends the current latitude and longitude as full-precision strings, read when the request is
     * built.
     */
    override suspend fun getPositionCity(): IAwait<JSONObject> {
        return RxHttp.get(HttpConfig.API_GET_POSITION_CITY)
            .add("lat", GPSUtils.getLatitude().toString())
            .add("lng", GPSUtils.getLongitude().toString())
            .toResponse<JSONObject>();
    }
}
