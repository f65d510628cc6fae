/*
 * Holds process-wide mutable app settings in one singleton: language, push settings, cities,
 * server config, country, the default agreement and the loading image. userId is rebuilt from the
 * stored login info on every read, while token is read once when the object first loads.
 * isTestServer checks a persisted debug URL once and caches the answer. When that URL is set, it
 * repoints the HTTP hosts, and optionally the TCP relay, for code that reads them afterwards.
 */
package com.mivirix.app

import com.mivirix.common.Config
import app.oupespower.app.R

import com.mivirix.app.lib.http.HttpConfig
import com.mivirix.app.lib.http.pojo.AgreementPo
import com.mivirix.app.lib.http.pojo.CityPo
import com.mivirix.app.lib.http.pojo.ConfigPo
import com.mivirix.app.lib.http.pojo.CountryPo
import com.mivirix.app.lib.http.pojo.PushSettingPo
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.repository.getToken
import com.mivirix.app.lib.repository.Repository

object AppParams {

    var language: String? = null
    var pushSetting: PushSettingPo? = null// 推送消息设置
    var citys: List<CityPo>? = null
    var config: ConfigPo? = null
    var countryPo: CountryPo? = null
    var isAlreadInit = false                // 是否初始化过app
    var userId: String = ""
        get() {
            // With no login info, or a login whose uid is null, the id reads as an empty string.
            val loginInfo = Repository.globalRepository.getLoginInfo()
            return if (loginInfo==null){
                ""
            }else{
                loginInfo.uid?.toString() ?: ""
            }
        }
    /**
     * Read once at object initialisation, so a token stored later is not seen here until this
     * field is reassigned.
     */
    var token: String = Repository.globalRepository.getToken()

    var agreement =
        AgreementPo().apply {
            privacyUrl = "https://faq.vendor.example/doc/privacy_policy_zh.html?r=1"
            termUrl = "https://faq.vendor.example/doc/service_agreement_zh.html?r=1"

            privacyVersion = "1.0.0"
            termVersion = "1.0.0"
            isLocal = true
        }

    var defaultLoadingRes = R.mipmap.app_logo//loading 背景

    fun isTestServer(): Boolean? {
        // After the first call the cached answer is returned, so a debug URL saved later is not
        // picked up while this object lives.
        testServer?.let { return it }
        var url: String? = null
        try {
            url = (Repository.backLoginNoClearDataMMKV)?.getString("__debug_url", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing key, a blank value or an exception while reading all give false.
        testServer = !url.isNullOrBlank()
        if (testServer == true) {
            testHost = url!!
            HttpConfig.DOHOME_DOMAIN = url!!
            // The config, DNS, social-login and account-linking requests name their own hosts; they follow too.
            val host = url!!.trimEnd('/')
            HttpConfig.DOHOME_DNS_DOMAIN = host
            // replaceBefore swaps everything before the first "/api/" for the host and keeps the
            // path; a URL without "/api/" is returned unchanged.
            HttpConfig.API_GET_CONFIG_BYUS = HttpConfig.API_GET_CONFIG_BYUS.replaceBefore("/api/", host)
            HttpConfig.API_GET_CONFIG_BYCN = HttpConfig.API_GET_CONFIG_BYCN.replaceBefore("/api/", host)
            HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE = HttpConfig.API_POST_ALEXA_LINK_AUTH_CODE.replaceBefore("/api/", host)
            HttpConfig.API_POST_ALEXA_LINK = HttpConfig.API_POST_ALEXA_LINK.replaceBefore("/api/", host)
            // "__debug_relay" ("host:port") points the cloud TCP relay at a stand-in too.
            Repository.backLoginNoClearDataMMKV?.getString("__debug_relay", null)?.takeIf { it.contains(':') }?.let {
                Config.COZYLIFE_TCP_ADDRESS = it.substringBefore(':')
                Config.COZYLIFE_TCP_PORT = it.substringAfter(':').toInt()
            }
        }
        return testServer
    }

    // Cached result of isTestServer(); null until first checked
    private var testServer: Boolean? = null

    var testHost: String = "http://test1.vendor.example"
}
