package com.mivirix.common.utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import com.mivirix.common.init.CommonInitImpl

/**
 * Reads the current Wi-Fi connection's details from one WifiManager, obtained when the object is
 * first used, which requires CommonInitImpl.app to be ready by then. Each getter queries
 * connectionInfo again and returns "", 0 or false when it is null.
 */
object WifiUtils {

    val wifiManager: WifiManager =
        CommonInitImpl.app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun getMacAddress(): String {
        return getMWifiInfo()?.macAddress ?: ""
    }

    fun getBSSID(): String {
        return getMWifiInfo()?.bssid ?: ""
    }

    //返回当前连接的wifi名称
    fun getSsid(): String {
        // Treats "<unknown ssid>" as no network and strips surrounding quotes, so "\"Home\""
        // becomes "Home".
        return if (getMWifiInfo()?.ssid == "<unknown ssid>") "" else getMWifiInfo()?.ssid?.trim('"') ?: ""
    }

    fun getHideSsid(): Boolean {
        return getMWifiInfo()?.hiddenSSID ?: false
    }

    fun getIPAddress(): Int {
        // The IPv4 address packed into an Int; 0 when there is no connection info.
        return getMWifiInfo()?.ipAddress ?: 0
    }

    fun getNetworkId(): Int {
        return getMWifiInfo()?.networkId ?: 0
    }

    fun getWifiInfoDesc(): String {
        return getMWifiInfo()?.toString() ?: ""
    }

    fun getMWifiInfo(): WifiInfo? {
        return wifiManager?.connectionInfo
    }

    fun isG5Type(): Boolean {
        // Frequency is in MHz; a null frequency is not in either range, so both band checks return
        // false.
        return getMWifiInfo()?.frequency in 4901..5899
    }

    fun isG24Type(): Boolean {
        return getMWifiInfo()?.frequency in 2401..2499
    }
}
