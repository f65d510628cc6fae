package com.mivirix.app.lib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** State of the phone's network connection. */
object NetworkUtils {

    private fun capabilities(context: Context?): NetworkCapabilities? {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }

    /** Some network is connected and offers internet. */
    fun isNetWorkAvailable(context: Context?): Boolean =
        capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** The active network is Wi-Fi. */
    fun isWiFiConnected(context: Context?): Boolean =
        capabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /** The Wi-Fi connection reaches the internet. */
    fun isWifiDataEnable(context: Context?): Boolean =
        capabilities(context)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } == true

    /** The mobile data connection reaches the internet. */
    fun isMobileDataEnable(context: Context?): Boolean =
        capabilities(context)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } == true
}
