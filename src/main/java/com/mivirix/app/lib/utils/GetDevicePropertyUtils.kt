/*
 * Builds an automation action from a device's or group's current properties. For a device,
 * listeners for its transport write the answer's data object into one shared variable, while a
 * coroutine on the lifecycle's scope resends the query until that variable is set or 15 s pass.
 * The listeners are then removed in every case. A group is not queried: its locally stored
 * properties are used at once. Both paths wrap the properties with createModel before handing them
 * to the caller.
 */
package com.mivirix.app.lib.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getGroupDeviceProperty
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.mivirix.net.lan.ble.pojo.BleCmdResult
import com.mivirix.net.utils.sendSearchDeviceProperty
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Reads a device's (or group's) current properties and makes an automation action of them. */
object GetDevicePropertyUtils {

    /**
     * Queries the device (cmd 2) until it answers, at most 15 s, and hands the action made of its
     * answer to [success]; [prefunction] before, [fainfunction] after, [errorfuntion] on failure.
     */
    fun getDeviceProperty(
        lifecycle: Lifecycle,
        device: Device,
        success: (DirectionModel, JSONObject) -> Unit,
        prefunction: () -> Unit = {},
        fainfunction: () -> Unit = {},
        errorfuntion: (Throwable) -> Unit = {}
    ) {
        // Without a device id nothing runs, and none of the callbacks is called.
        val deviceId = device.deviceId ?: return
        var property: JSONObject? = null
        // Only BLE answers of type 2 or 10 that carry a BleCmd2Or3Or10Result fill the property.
        val bleListener: (Int, BleCmdResult, Device) -> Unit = { t, r, _ ->
            if ((t == 2 || t == 10) && r is BleCmd2Or3Or10Result) property = r.msg.getJSONObject("data")
        }
        val wifiListener: (JSONObject, Device) -> Unit = { s, _ ->
            s.getJSONObject("msg")?.getJSONObject("data")?.let { property = it }
        }
        // Server pushes carry the JSON as a string under "message", and only cmd 2 counts.
        val serverListener: (MutableMap<String, String>, Device) -> Unit = { s, _ ->
            s["message"]?.let { JSONObject.parseObject(it) }?.takeIf { it.getIntValue("cmd") == 2 }
                ?.getJSONObject("msg")?.getJSONObject("data")?.let { property = it }
        }
        // A BLE device is heard only over BLE. Other devices may answer through the server or
        // directly over Wi-Fi, so both listeners are added.
        if (device.deviceNetType == DeviceNetType.BLE) {
            NetApi.addBleCmdResultListener(lifecycle, deviceId, bleListener)
        } else {
            NetApi.addServerSendMessageToClientListener(lifecycle, deviceId, serverListener)
            NetApi.addWifiDeviceSendMessageToClientListener(lifecycle, deviceId, wifiListener)
        }
        lifecycle.coroutineScope.launch {
            try {
                prefunction()
                // The query is sent at 0, 2, 4 … 14 s, at most 8 times. On timeout, withTimeout
                // throws an exception that the catch below passes to errorfuntion.
                val result = withTimeout(15000) {
                    while (property == null) {
                        device.sendSearchDeviceProperty()
                        delay(2000)
                    }
                    // The loop exits only after a listener has set property.
                    property!!
                }
                success(createModel(1, device, result), result)
            } catch (e: Exception) {
                errorfuntion(e)
            } finally {
                // All three removals run whichever listeners were added, after success and after
                // failure.
                NetApi.rmBleCmdResultListener(deviceId, bleListener)
                NetApi.rmServerSendMessageToClientListener(deviceId, serverListener)
                NetApi.rmWifiDeviceSendMessageToClientListener(deviceId, wifiListener)
                fainfunction()
            }
        }
    }

    /** A group keeps its last sent properties locally; the action is made of those. */
    fun getGroupPerperty(lifecycle: Lifecycle, device: Device, success: (DirectionModel, JSONObject) -> Unit) {
        lifecycle.coroutineScope.launch {
            // A missing device id ends the coroutine without calling success.
            val property = Repository.globalRepository.getGroupDeviceProperty(device.deviceId ?: return@launch)
            success(createModel(2, device, property), property)
        }
    }

    /**
     * target is 1 for an action built from a device's answer and 2 for one built from a group's
     * stored properties.
     */
    private fun createModel(target: Int, device: Device, property: JSONObject) = DirectionModel().apply {
        this.target = target
        targetId = device.deviceId
        name = device.deviceName
        payload = property
    }
}
