/*
 * Keeps the control-device id in backLoginNoClearDataMMKV, which the comment says survives logout
 * and account switching. Keys end with AppParams.userId, so each user has a separate value.
 */
package com.mivirix.app.lib.repository

import com.mivirix.app.AppParams

/**
 *   公共数据
 *   不会在退出或切换账号的时候清除数据
 * */

fun Repository.openControlDeviceModel(deviceId: String) {
    Repository.backLoginNoClearDataMMKV?.putString("control_device_model_" + AppParams.userId, deviceId)?.commit()
}

/**
 * Gives null when the store is missing or nothing was saved.
 */
fun Repository.getControlDeviceId() = Repository.backLoginNoClearDataMMKV?.getString("control_device_model_" + AppParams.userId, null)

@get:JvmName("controlDeviceIdValue")
val Repository.controlDeviceId: String? get() = getControlDeviceId()

fun Repository.closeControlDeviceModel() {
    Repository.backLoginNoClearDataMMKV?.remove("control_device_model_" + AppParams.userId)
}
