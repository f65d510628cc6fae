/*
 * Keeps WifiInfo per network as JSON in the repository's Wi-Fi MMKV store, keyed by SSID. If the
 * store is unavailable, reads give null and writes do nothing.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSON
import com.mivirix.app.ui.WifiInfo
import com.mivirix.common.utils.toJson

internal fun Repository.setWifiInfo(ssid: String, wifiInfo: WifiInfo) {
    // The key is built the same way as in rmWifiInfo and getWifiInfo, so all three address one
    // entry per ssid.
    Repository.getWifiMMKV()?.putString(ssid.trim(*charArrayOf()), wifiInfo.toJson())
}

internal fun Repository.rmWifiInfo(ssid: String) {
    Repository.getWifiMMKV()?.remove(ssid.trim(*charArrayOf()))
}

/**
 * Null when the store or the entry is missing.
 */
internal fun Repository.getWifiInfo(ssid: String) =
    Repository.getWifiMMKV()?.getString(ssid.trim(*charArrayOf()), null)?.let {
        JSON.parseObject(it).toJavaObject(WifiInfo::class.java)
    }
