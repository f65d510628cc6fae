/*
 * Routes BLE command results to listener lambdas keyed in two ways. Bound listeners are keyed by
 * device id and only hear devices DeviceManage can find; unbound listeners are keyed by BLE
 * address. Callers register and remove lambdas through the add/rm pairs. onResult looks up both
 * maps and invokes every listener in the matching sets. Each set is created as a
 * CopyOnWriteArraySet, so a listener may add or remove listeners while a delivery is iterating
 * over that set.
 */
package com.mivirix.net.lan.ble.status

import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.getDeviceId
import com.mivirix.net.lan.ble.pojo.BleCmdResult

/**
 *
 * 专门为BLE指令结果 接收的 观察者中间层
 */
object BleCmdResultListenerManage {

    // Device deviceId -> (BleCmdResult)
    // 将会收到此设备的所有指令回复
    internal val bindDeviceCmdListeners : MutableMap<String?, MutableSet<(cmd:Int, result: BleCmdResult, device: Device) -> Unit>> by lazy {
        mutableMapOf()
    }

    // SingleBleDevice macAddress -> (BleCmdResult)
    // 将会收到此地址的所有指令回复
    internal val unbindDeviceCmdListeners : MutableMap<String?, MutableSet<(cmd:Int, result: BleCmdResult, device: Device) -> Unit>> by lazy {
        mutableMapOf()
    }

    /**
     * Bound listeners fire only when DeviceManage finds a device for the id. Unbound listeners
     * fire regardless. A device registered both ways reaches both sets. Called on the BLE thread,
     * one delivery at a time with the LAN and relay ones (NetApi's lock).
     */
    fun onResult(device: BleDevice?, cmd: Int, result: BleCmdResult): Unit = synchronized(NetApi) {
        // Bound listeners receive the Device object that DeviceManage returns, not a newly built
        // one.
        DeviceManage.findDeviceById(device?.getDeviceId())?.let { d ->
            bindDeviceCmdListeners[device?.getDeviceId()]?.forEach {
                it(cmd, result, d)
            }
        }
        unbindDeviceCmdListeners[device?.bleAddress]?.forEach {
            // A fresh SingleBleDevice is built for every listener call. Unbound listeners
            // therefore share no instance, and a change one listener makes to it is not seen by
            // the next.
            it(cmd, result, SingleBleDevice().apply {
                macAddress = device?.bleAddress
                deviceId = device?.getDeviceId()
            })
        }
    }

    fun addBindBleCmdResultListener(deviceId: String?, listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit) {
        // The set is created on first registration for a key, and a null key is accepted like any
        // other. Adding the same lambda instance twice keeps one copy.
        if(bindDeviceCmdListeners[deviceId] == null) {
            bindDeviceCmdListeners[deviceId] = java.util.concurrent.CopyOnWriteArraySet()
        }
        bindDeviceCmdListeners[deviceId]?.add(listener)
    }

    /**
     * Removing the last listener leaves an empty set under the key; the overload below drops the
     * key with all of its listeners.
     */
    fun rmBindBleCmdResultListener(deviceId: String?, listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit) {
        bindDeviceCmdListeners[deviceId]?.remove(listener)
    }

    fun rmBindBleCmdResultListener(deviceId: String?) {
        bindDeviceCmdListeners.remove(deviceId)
    }

    fun addUnBindBleCmdResultListener(macAddress: String?, listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit) {
        if(unbindDeviceCmdListeners[macAddress] == null) {
            unbindDeviceCmdListeners[macAddress] = java.util.concurrent.CopyOnWriteArraySet()
        }
        unbindDeviceCmdListeners[macAddress]?.add(listener)
    }

    fun rmUnBindBleCmdResultListener(macAddress: String?, listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit) {
        unbindDeviceCmdListeners[macAddress]?.remove(listener)
    }

    fun rmUnBindBleCmdResultListener(macAddress: String?) {
        unbindDeviceCmdListeners.remove(macAddress)
    }
}
