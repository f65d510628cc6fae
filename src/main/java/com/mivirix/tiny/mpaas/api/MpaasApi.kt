package com.mivirix.tiny.mpaas.api

import android.net.Uri
import com.alipay.mobile.nebula.appcenter.model.AppInfo
import com.alipay.mobile.nebula.provider.H5AppProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.mivirix.tiny.mpaas.MpaasJSApiPlugin
import com.mivirix.tiny.mpaas.channel.MpaasChannel

object MpaasApi {
    val h5AppProvider: H5AppProvider?
        get() = H5Utils.getProvider(H5AppProvider::class.java.name) as H5AppProvider?

    fun getAppVersion(appId: String): String? = getAppInfo(appId)?.version

    fun isOffline(appId: String) = h5AppProvider?.isRNApp(appId) ?: false

    private fun getAppInfo(appId: String): AppInfo? {
        return h5AppProvider?.getAppInfo(appId)
    }

    internal var tinyDebugUri: Uri? = null

    val isTinyDebug: Boolean
        get() = tinyDebugIntent

    internal var userId: String
        get() = userIdValue
        set(value) {
            userIdValue = value
        }

    private var userIdValue = ""

    fun setUserId(userId: String) {
        userIdValue = userId
    }

    private var tinyDebugIntent = false

    fun startTinyDebug(uri: Uri) {
        tinyDebugUri = uri
        tinyDebugIntent = true
    }

    fun stopTinyDebug() {
        tinyDebugIntent = false
        tinyDebugUri = null
    }


    val currentChannel: MpaasChannel?
        get() = MpaasJSApiPlugin.channel

    fun changeChannel(channel: MpaasChannel) {
        if (channel == currentChannel) return
        MpaasJSApiPlugin.channel = channel
    }

    fun isCurrentChannel(channel: MpaasChannel): Boolean {
        return MpaasJSApiPlugin.channel == channel
    }
}
