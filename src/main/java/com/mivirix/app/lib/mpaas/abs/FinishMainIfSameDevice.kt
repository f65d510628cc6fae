/*
 * On the main thread, calls ActivityUtils.finishToActivity for MainActivity when the device's id
 * equals the device_id parameter.
 */
package com.mivirix.app.lib.mpaas.abs

import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.common.utils.ActivityUtils
import com.mivirix.net.device.abs.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishMainIfSameDevice(device: Device?, params: Map<String, String>): Unit =
    withContext(Dispatchers.Main) {
        // A null device with no device_id entry also matches, since null equals null.
        if (device?.deviceId == params["device_id"]) ActivityUtils.finishToActivity(MainActivity::class.java,true)
    }
