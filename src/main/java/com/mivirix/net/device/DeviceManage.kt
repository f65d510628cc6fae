package com.mivirix.net.device

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.third.ThirdDevice
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.status.BleCallbackListenerManage
import java.util.Observable
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The devices of the user in memory. A device joining is created (onCreate) and, when it hears BLE
 * events, registered for those of its MAC address; leaving destroys it. Observers hear the device
 * that joined or left.
 */
object DeviceManage {

    private val devices = CopyOnWriteArrayList<Device>()
    private val observable = object : Observable() {
        fun changed(device: Device) {
            setChanged()
            notifyObservers(device)
        }
    }
    private val observers = mutableMapOf<(Observable?, Any?) -> Unit, Observer>()

    /** The devices, third-party ones left out. */
    @get:JvmName("allDeviceList")
    val allDevice: List<Device> get() = devices.filter { it !is ThirdDevice }
    fun getAllDevice(): List<Device> = allDevice

    @get:JvmName("allDeviceContainThirdList")
    val allDeviceContainThird: List<Device> get() = devices.toList()
    fun getAllDeviceContainThird(): List<Device> = allDeviceContainThird

    fun findDeviceById(deviceId: String?): Device? =
        deviceId?.let { id -> devices.firstOrNull { it !is ThirdDevice && it.deviceId == id } }

    fun findDeviceById(netType: DeviceNetType, deviceId: String): Device? =
        devices.firstOrNull { it !is ThirdDevice && it.deviceNetType == netType && it.deviceId == deviceId }

    fun findDeviceContainThirdById(deviceId: String?): Device? =
        deviceId?.let { id -> devices.firstOrNull { it.deviceId == id } }

    fun findDeviceByMacAddress(macAddress: String?): Device? =
        macAddress?.let { mac -> devices.firstOrNull { it.macAddress.equals(mac, true) } }

    /** Adds a device; one already held with the same id and kind is replaced. */
    fun addDevice(device: Device) {
        devices.filter { it.deviceId == device.deviceId && it.javaClass == device.javaClass }.forEach { rmDevice(it) }
        devices.add(device)
        device.onCreate()
        val mac = device.macAddress
        if (device is BleWrapperCallback2 && !mac.isNullOrEmpty()) {
            BleCallbackListenerManage.bleCallbackListeners[mac] = device
        }
        observable.changed(device)
    }

    /** A device kept on the phone only (a BLE device used without an account binding). */
    fun addLocalDevice(device: Device) = addDevice(device)

    fun rmDevice(device: Device) {
        if (!devices.remove(device)) return
        device.macAddress?.let { mac ->
            if (BleCallbackListenerManage.bleCallbackListeners[mac] === device) BleCallbackListenerManage.bleCallbackListeners.remove(mac)
        }
        device.onDestory()
        observable.changed(device)
    }

    fun rmDevice(deviceId: String?) {
        devices.filter { it.deviceId == deviceId }.forEach { rmDevice(it) }
    }

    /** Runs [action] on every device of the given kinds, or on every device when none is given. */
    fun forEachDevice(vararg netType: DeviceNetType, action: (Device) -> Unit) {
        allDevice.filter { netType.isEmpty() || netType.contains(it.deviceNetType) }.forEach(action)
    }

    @JvmName("forEachDeviceOf")
    fun forEachDevice(netType: Array<DeviceNetType>, action: (Device) -> Unit) = forEachDevice(*netType, action = action)

    /** The observer hears (observable, device) until [lifecycle] is destroyed. */
    fun observerAdd(observer: (Observable?, Any?) -> Unit, lifecycle: Lifecycle) {
        val o = Observer { obs, arg -> observer(obs, arg) }
        synchronized(observers) { observers[observer] = o }
        observable.addObserver(o)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) observerRm(observer)
        })
    }

    fun observerRm(observer: (Observable?, Any?) -> Unit) {
        synchronized(observers) { observers.remove(observer) }?.let { observable.deleteObserver(it) }
    }

    /** Forgets every device (the user logged out). */
    fun clear() {
        devices.toList().forEach { rmDevice(it) }
    }
}
