/*
 * Holds the app's network endpoints: mutable absolute base addresses, compile-time relative API
 * paths, and getters that assemble full page addresses. Each page getter is recomputed on every
 * call from the current DOHOME_DOMAIN, from LanguageUtils.getLanguage() and, for several of them,
 * from AppParams.token. Reassigning the domain or changing the token therefore shows up in the
 * next address built, with nothing cached. The only state is the var addresses. getGoogleDeepLink
 * is the only code that branches, by probing the package manager. The Alexa builders and endpoints
 * use fixed absolute addresses and ignore DOHOME_DOMAIN.
 */
package com.mivirix.app.lib.http

import android.content.pm.PackageManager

import com.mivirix.app.AppParams
import com.mivirix.common.utils.AppUtils
import com.mivirix.common.utils.LanguageUtils

/**
 * As a Kotlin object it is a single shared instance, so its var fields are process-wide mutable
 * state and any reassignment affects every later caller.
 */
object HttpConfig {

    @JvmField
    var DOHOME_DOMAIN = "https://cn.backend.example"
    /**
     * The page getters here read only DOHOME_DOMAIN, so changing this field does not alter any
     * address they build.
     */
    @JvmField
    var DOHOME_DNS_DOMAIN = "https://us.backend.example"
    //获取配置地址--北美
    var API_GET_CONFIG_BYUS = "https://us.backend.example/api/app/config"

    //获取配置地址--国内
    var API_GET_CONFIG_BYCN = "https://cn.backend.example/api/app/config"

    var DOHOME_QRCODE_ROOT = "http://cn.backend.example/release/mivirix/downLoad.html"

    /**
     * 获取产品列表
     */
    const val API_GET_PRODUCT_LIST = "/api/device_product/model"

    /**
     * 获取产品列表v2
     */
    const val API_GET_PRODUCT_LIST_V2 = "/api/v2/device_product/model"

    /**
     * 检测更新
     */
    const val API_GET_GET_THE_LATEST_VERSION = "/api/app/version"

    /**
     * From here on the endpoints are const val relative paths: compile-time constants inlined at
     * each use site, fixed at runtime and carrying no host part. Some paths appear under two
     * names, such as API_GET_SCREEN_LIST and API_GET_SCENE_LIST, and API_POST_SET_PUSH_SETTING and
     * API_GET_PUSH_SETTING.
     */
    const val API_GET_AUTH_CODE = "/api/app/user/profile/auth_code"

    /*App更新日志*/

    /**
     * APP更新
     */
    const val API_POST_UPDATED_VERSION = "/api/app/version/update"


    /*用户*/

    /**
     * 登录
     */
    const val API_POST_LOGIN = "/api/app/user/login"

    /**
     * 临时用户登录
     */
    const val API_POST_LOGIN_TEMP = "/api/app/temp_user/login"

    /**
     * 退出登录
     */
    const val API_POST_EXIT_LOGOUT = "/api/app/user/logout"

    /**
     * 微信登录
     */
    const val API_WECHAT_LOGIN = "/api/app/social/wechat/login"

    /**
     * 微信验证码登录
     */
    const val API_WECHAT_LOGIN_BYCODE = "/api/app/social/wechat/code_login"

    /**
     * 注册验证码获取
     */
    const val API_POST_CODE = "/api/app/user/register/code"

    /**
     * 注册
     */
    const val API_POST_REGISTRATION = "/api/app/user/register"

    /**
     * 忘记密码
     */
    const val API_POST_PASSWORD = "/api/app/user/forget_password/code"

    /**
     * 重新设置密码
     */
    const val API_POST_SET_NEW_PASSWORD = "/api/app/user/forget_password"

    /**
     * 用户信息（服务器拉数据）
     */
    const val API_GET_USER_INFORMATION = "/api/app/user/profile"

    /**
     * 上传个人信息
     */
    const val API_POST_UPLOAD_PERSONAL_INFORMATION = "/api/app/user/profile/upload"

    /**
     * 修改用户信息
     */
    const val API_POST_FIX_USERINFO = "/api/app/user/base_info"

    /**
     * 修改密码
     */
    const val API_POST_FIX_PWD = "/api/app/user/passwd_update"

    /**
     *  密码验证
     */
    const val API_POST_CHECK_PWD = "/api/app/user/passwd_check"

    /**
     * 账号取消
     */
    const val API_POST_CANCEL_ACCOUNT = "/api/app/user/delete"

    /**
     * 绑定账号
     */
    const val API_POST_BIND_ACCOUNT = "/api/app/user/bind_contact"


    /*设备*/

    /**
     * 设备列表
     */
    const val API_GET_EQUIPMENT_LIST = "/api/app/device/list"

    /**
     * 用户设备绑定
     */
    const val API_POST_DEVICE_BIND = "/api/app/device/bind"

    /**
     * 设备解绑
     */
    const val API_POST_DEVICE_UN_BIND = "/api/app/device/unbind"

    /**
     * 设备分享
     */
    const val API_POST_QRCODESHARING = "/api/app/device/share"

    /**
     * 获取固件版本信息
     */
    const val API_POST_GET_FIRMWARE_VER_INFO = "/api/device/firmware_version"

    /**
     * 上报升级结果
     */
    const val API_POST_FIRMWARE_UPGRADE_RESULT = "/api/app/device/firmware_version"

    /*设备绑定编辑*/

    /**
     * 设备编辑
     */
    const val API_POST_DEVICE_EDIT = "/api/app/device/edit"

    /*房间编辑*/

    /**
     *  房间列表
     */
    const val API_GET_ROOM_LIST = "/api/app/user/room/list"

    /**
     *  添加房间
     */
    const val API_POST_ROOM_ADD = "/api/app/user/room/create"

    /**
     *  移除房间
     */
    const val API_POST_ROOM_REMOVE = "/api/app/user/room/delete"

    /**
     *  （编辑）修改房间
     */
    const val API_POST_ROOM_EDIT = "/api/app/user/room/edit"

    /**
     * 城市列表
     */
    const val API_GET_CITYS = "/api/app/city"

    /**
     * 定位后的城市信息
     */
    const val API_GET_POSITION_CITY = "/api/app/city/info"

    /**
     * 获取时间戳
     */
    const val API_GET_GETTIME = "/api/timestamp"

    /**
     * 获取dns
     */
    const val API_GET_DNS = "/api/dns"

    /**
     * 时区列表
     */
    const val TIME_ZONE_LIST = "/api/timezone/list"


    /**
     * 判断是否更新隐私协议
     */
    const val API_GET_PRIVACY_AGREEMENT = "/api/app/user/term"

    /**
     * 同意用户协议更新
     */
    const val API_POST_USER_UPDATE_PROTOCOL = "/api/app/user/term/update"

    /*场景编辑*/

    /**
     *  场景列表
     */
    const val API_GET_SCREEN_LIST = "/api/app/scene/list"

    /**
     *  添加场景
     */
    const val API_POST_SCENE_CREATE = "/api/app/scene/create"

    /**
     *  移除场景
     */
    const val API_POST_SCENE_DELETE = "/api/app/scene/delete"

    /**
     *  （编辑）修改场景
     */
    const val API_POST_SCENE_EDIT = "/api/app/scene/update"

    /**
     *  获取设备信息
     */
    const val API_GET_DEV_INFO = "/api/app/device/info"

    /**
     *  视频列表
     */
    const val API_GET_VIDEO_LIST = "/api/app/device_product_video/list"
    /**
     *  视频频道列表
     */
    const val API_GET_VIDEO_CHANNELS = "/api/app/device_product_video/channel"

    /**
     * 视频喜欢
     */
    const val API_POST_VIDEO_LIKE = "/api/app/device_product_video/video_like"

    /**
     * 视频不喜欢
     */
    const val API_POST_VIDEO_DISLIKE = "/api/app/device_product_video/video_dislike"

    /**
     * 视频分享
     */
    const val API_POST_VIDEO_SHARE = "/api/app/device_product_video/video_share"

    /**
     * 上传用户的推送信息
     */
    const val API_POST_SET_PUSH_SETTING = "/api/app/user/push_setting"

    /**
     * 删除自动化
     */
    const val API_POST_DELETE_AUTO = "/api/app/mission/del"

    /**
     * 创建自动化
     */
    const val API_POST_CRETEA_AUTO = "/api/app/mission/create"

    /**
     * 修改自动化
     */
    const val API_POST_FIX_AUTO = "/api/app/mission/edit"

    /**
     * 开启关闭自动化
     */
    const val API_POST_UPDATE_AUTO = "/api/app/mission/update"

    /**
     * 获取自动化列表
     */
    const val API_POST_AUTO_LIST = "/api/app/mission"

    /**
     * 获取自动化条件控制
     */
    const val API_GET_AUTO_DEVICE_CONDI = "/api/app/mission/device_condition"

    /**
     * 获取自动化条件设备
     */
    const val API_GET_AUTO_DEVICE = "/api/app/mission/cnd_device"

    /**
     * 发送验证码
     */
    const val API_GET_GET_CODE = "/api/app/user/bind_contact/code"

    /**
     * 提交验证码
     */
    const val API_GET_CHECK_THE_VERIFICATION_CODE = "/api/app/check_code"

    /**
     * 用户提交反馈
     */
    const val API_POST_USER_SUBMIT_FEEDBACK = "/api/app/user/feedback"

    /**
     * 构造假接口
     */
    const val API_HEAD_HIDE_POINT = "/stat/err.ico"

    /**
     * 获取推送日志
     */
    const val API_GET_PUSH_NOTIFY_LOG = "/api/app/user/info_log"

    /**
     * 获取消息日志
     */
    const val API_GET_PUSH_WARN_LOG = "/api/app/user/warn_log"

    /**
     * 获取app推送配置
     */
    const val API_GET_PUSH_SETTING = "/api/app/user/push_setting"

    /**
     * 上报升级数据
     */
    const val API_GET_REPORT_OTA_STATUS = "/api/static/analysis"

    /**
     * 获取设备型号信息
     */
    const val API_GET_GET_DEV_MODE_INFO = "/api/1_device_product/model"

    /*获取支持Pid列表*/
    const val API_GET_GET_SUPPORT_PID_LIST = "/api/device_product/device_product_id"

    /*获取完整国家列表*/
    const val API_GET_GET_LISTOFCOUNTRIES = "/api/country/list"

    /*场景*/
    const val API_GET_SCENE_LIST = "/api/app/scene/list"

    /* ************************************** 第三方登录 **************************************  */

    /**
     * facebook登陆
     */
    const val API_FACEBOOK_LOGIN = "/api/app/social/facebook/login"

    /**
     * google登录
     */
    const val API_GOOGLE_LOGIN = "/api/app/social/google/login_use_web_id_token"

    /* ************************************** 聚合多设备部分接口 **************************************  */

    /**
     * 获取组合设备一个的信息
     */
    const val API_GET_GROUP_DEVICE_INFO = "/api/app/device_group/info"

    /**
     * 删除组合设备一个的信息
     */
    const val API_POST_DELETE_GROUP = "/api/app/device_group/delete"

    /**
     * 创建组合设备
     */
    const val API_POST_CREATE_GROUP = "/api/app/device_group/create"

    /**
     * 修改组合设备
     */
    const val API_POST_FIX_GROUP = "/api/app/device_group/update"

    /**
     * 获取组合设备列表
     */
    const val API_GET_DEVICE_GROUP = "/api/app/device_with_group/list"

    /**
     * 获取组合设备列表V2
     */
    const val API_GET_DEVICE_GROUP_V2 = "/api/v2/app/device_with_group/list"

    /**
     * Builds the voice-assistant help page from the current domain and language; for a language
     * value of en the path ends in link_alexa/en.html. The functions and getters below follow the
     * same pattern and differ only in the folder name.
     */
    fun getAmazonAiUrl():String{
        return "$DOHOME_DOMAIN/static/doc/sound/link_alexa/${LanguageUtils.getLanguage()}.html"
    }

    fun getGoogleAiUrl():String{
        return "$DOHOME_DOMAIN/static/doc/sound/link_google/${LanguageUtils.getLanguage()}.html"
    }

    /**
     * This is a computed property; its custom get() has no backing field, so the string is rebuilt
     * on every read, just as the functions are on every call.
     */
    val tiaoMaoAiUrl: String get(){
        return "$DOHOME_DOMAIN/static/doc/sound/link_tmall/${LanguageUtils.getLanguage()}.html"
    }

    val xiaoMiAiUrl: String get(){
        return "$DOHOME_DOMAIN/static/doc/sound/link_mi/${LanguageUtils.getLanguage()}.html"
    }

    val baiDuAiUrl: String get(){
        return "$DOHOME_DOMAIN/static/doc/sound/link_baidu/${LanguageUtils.getLanguage()}.html"
    }

    val alice: String get(){
        return "$DOHOME_DOMAIN/static/doc/sound/link_alice/${LanguageUtils.getLanguage()}.html"
    }

    /**
     * This folder has no link_ prefix, unlike the other pages under static/doc/sound.
     */
    val smartthings: String get(){
        return "$DOHOME_DOMAIN/static/doc/sound/smartthings/${LanguageUtils.getLanguage()}.html"
    }

    /**
     * Unlike the assistant pages, this one sits directly under static/doc rather than
     * static/doc/sound.
     */
    val hass: String get(){
        return "$DOHOME_DOMAIN/static/doc/hass/${LanguageUtils.getLanguage()}.html"
    }

    /**
     * Adds lang and AppParams.token as query parameters. The token is read on each access, so the
     * address carries whatever token is current at that moment.
     */
    val helpUrl: String get(){
        return "$DOHOME_DOMAIN/dynamic/power/pages/index/index?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
    }

    /**
     * Has the same query shape as helpUrl but points at the feedback page under dynamic/power.
     */
    val newFAQUrl: String get(){
        return "$DOHOME_DOMAIN/dynamic/power/pages/feedback/feedback?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
    }

    /**
     * The contact page under dynamic/power. getcontactUrl below builds the same query on a path
     * without that prefix.
     */
    fun getContactUrl():String{
        return "$DOHOME_DOMAIN/dynamic/power/pages/contact/contact?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
    }

    /**
     * Appends operation, error_code and pid after lang and token. The values are interpolated as
     * given, with no URL encoding, so callers pass text that is already safe in a query.
     */
    fun getHelpUrl(operation:String,errorCode:String,pid:String):String{
        return "$DOHOME_DOMAIN/web/app/faq_post?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}&operation=${operation}&error_code=${errorCode}&pid=${pid}"
    }

    /**
     * The same faq_post page as getHelpUrl, carrying only lang and token.
     */
    val feedBackUrl: String get(){
        return "$DOHOME_DOMAIN/web/app/faq_post?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
    }

    fun getcontactUrl():String{
        return "$DOHOME_DOMAIN/pages/contact/contact?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
    }

    /**
     * getPackageInfo is called only to test whether the Google Home app package is installed; its
     * result is discarded.
     */
    fun getGoogleDeepLink():String{
        // If the lookup succeeds, the function returns the app-scheme deep link into account
        // linking. A NameNotFoundException returns the web address that carries the same path as a
        // deeplink parameter instead. Any other exception propagates to the caller.
        return try {
            AppUtils.packageManager.getPackageInfo(
                "com.google.android.apps.chromecast.app",
                256
            )
            "googlehome://setup/ha_linking?agent_id=" + "YOUR_GOOGLE_AGENT_ID"
        } catch (e: PackageManager.NameNotFoundException) {
            "https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=" + "YOUR_GOOGLE_AGENT_ID"
        }
    }

    /**
     * Assembles the Alexa skill account-linking consent address with its OAuth parameters in a
     * fixed order. It uses no domain, language or token, so every call returns the same string.
     */
    fun getAmazonDeepLink():String{
        return "https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=" +
                    "skill-account-linking-consent" +
                    "&client_id=" + "YOUR_AMAZON_CLIENT_ID" +
                    "&scope=" + "alexa::skills:account_linking" +
                    "&skill_stage=" + "live" +
                    "&response_type=" + "code" +
                    "&redirect_uri=" + "https://us-legacy.backend.example/android/alexa" +
                    "&state=" + "123456"
    }

    /**
     * An alternative form aimed at Amazon's OAuth authorization page. It uses the same client,
     * scope, code response type, redirect and state, with skill_stage moved to the end.
     */
    val amazonDeepLink2: String get(){
        return "https://www.amazon.com/ap/oa?client_id=" + "YOUR_AMAZON_CLIENT_ID" +
                "&scope=" + "alexa::skills:account_linking" +
                "&response_type=" + "code" +
                "&redirect_uri=" + "https://us-legacy.backend.example/android/alexa" +
                "&state=" + "123456"+ "&skill_stage=live"
    }

    /**
     * An absolute address and a mutable var, unlike the const paths, so it does not follow changes
     * to DOHOME_DOMAIN.
     */
    var API_POST_ALEXA_LINK_AUTH_CODE = "https://us-legacy.backend.example/api/app/user/link4auth_code"


    /**
     * Shares the host of API_POST_ALEXA_LINK_AUTH_CODE and of the redirect used by the two Amazon
     * builders above.
     */
    var API_POST_ALEXA_LINK = "https://us-legacy.backend.example/api/app/social/alexa/link"

}
