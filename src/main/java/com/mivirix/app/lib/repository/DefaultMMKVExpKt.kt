/*
 * Reads and writes settings in the default MMKV instance. Shock and scan flags default to true,
 * and list mode defaults to 1. Group data is stored as JSON under the group id itself, and a
 * quick-access list is stored as a JSON array under "quick_cache". If defaultMMKV gives null,
 * writes are skipped and reads return their defaults.
 */
package com.mivirix.app.lib.repository

import com.alibaba.fastjson.JSONObject
import com.mivirix.app.ui.page.main.TwoRefreshFragment
import com.mivirix.common.utils.toJson
import com.tencent.mmkv.MMKV

fun Repository.setShock(isShock: Boolean) {
    MMKV.defaultMMKV()?.putBoolean("isShock", isShock)
}

fun Repository.isShock(): Boolean {
    return MMKV.defaultMMKV()?.getBoolean("isShock", true) ?: true
}

fun Repository.setBgDiscovery(isScan: Boolean) {
    MMKV.defaultMMKV()?.putBoolean("isScan", isScan)
}

fun Repository.isBgDiscovery(): Boolean {
    return MMKV.defaultMMKV()?.getBoolean("isScan", true) ?: true
}

fun Repository.getListShowMode(): Int {
    return MMKV.defaultMMKV()?.getInt("listShowMode", 1) ?: 1
}

fun Repository.setListShowMode(showMode: Int) {
    MMKV.defaultMMKV()?.putInt("listShowMode", showMode)
}

fun Repository.setGroupDeviceProperty(groupId: String, map: JSONObject) {
    MMKV.defaultMMKV()?.putString(groupId, map.toJson())
}

/**
 * A group with nothing saved gives a new empty JSONObject.
 */
fun Repository.getGroupDeviceProperty(groupId: String): JSONObject {
    return MMKV.defaultMMKV()?.getString(groupId, null)?.let {
        JSONObject.parseObject(it)
    } ?: JSONObject()
}

/**
 *  快捷缓存
 * */
fun Repository.addQuickCache(model: TwoRefreshFragment.QuickModel) {
    // The entry with the same deviceId is dropped and the new model is appended. For example,
    // stored [A, B] plus a new A becomes [B, A], so the newest entry ends up last. With no stored
    // list, the elvis branch writes a one-element list.
    MMKV.defaultMMKV()?.getString("quick_cache", null)?.let {
        JSONObject.parseArray(it, TwoRefreshFragment.QuickModel::class.java).filter {
            it.deviceId != model.deviceId
        }.toMutableList()
    }?.apply {
        add(model)
    }?.run {
        MMKV.defaultMMKV()?.putString("quick_cache", toJson())
    } ?: MMKV.defaultMMKV()?.putString("quick_cache", mutableListOf<TwoRefreshFragment.QuickModel>().apply { add(model) }.toJson())
}

fun Repository.rmQuickCache(deviceId: String) {
    // With nothing stored, nothing is written.
    MMKV.defaultMMKV()?.getString("quick_cache", null)?.let {
        JSONObject.parseArray(it, TwoRefreshFragment.QuickModel::class.java).filter {
            it.deviceId != deviceId
        }
    }?.apply {
        MMKV.defaultMMKV()?.putString("quick_cache", toJson())
    }
}

fun Repository.getQuickCache(): MutableList<TwoRefreshFragment.QuickModel> {
    return MMKV.defaultMMKV()?.getString("quick_cache", null)?.let {
        // distinctBy keeps the first entry for each deviceId.
        JSONObject.parseArray(it, TwoRefreshFragment.QuickModel::class.java).distinctBy { it.deviceId }
    }?.toMutableList() ?: mutableListOf()
}
