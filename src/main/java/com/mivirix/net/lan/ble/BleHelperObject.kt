package com.mivirix.net.lan.ble

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.device.impl.SingleBleDevice
import java.util.UUID

/**
 * The BLE library as the app uses it: scans, connections with retries, notifications. While a
 * device is being configured (startConfigNet .. endConfigNet) only connections made for the
 * configuration are opened, so that the connection slots stay free for it.
 */
object BleHelper {

    @get:JvmName("bleValue")
    val ble: Ble<BleDevice> get() = Ble.getInstance()
    fun getBle(): Ble<BleDevice> = ble

    @Volatile
    private var isConfigNet = false

    fun getBleDevice(macAddress: String?): BleDevice? = ble.getBleDevice(macAddress)

    fun isConnect(macAddress: String?): Boolean = getBleDevice(macAddress)?.isConnected == true

    /** Turns notifications of [notify] in [service] on or off; the outcome is kept in [BleDevice.enableNotify]. */
    fun enableNotify(device: BleDevice?, enable: Boolean, service: UUID = BleConstant.UUID_SERVICE, notify: UUID = BleConstant.UUID_NOTIRY) {
        device ?: return
        ble.enableNotifyByUuid(device, enable, service, notify, object : BleNotifyCallback<BleDevice>() {
            override fun onNotifySuccess(device: BleDevice?) {
                device?.enableNotify = enable
            }

            override fun onNotifyCanceled(device: BleDevice?) {
                device?.enableNotify = false
            }
        })
    }

    /**
     * Connects to [macAddress] unless it is connected, Bluetooth is off, a configuration holds the
     * slots ([isConfigDevice] false) or the device asked to be left alone (SingleBleDevice.connectTimeTag).
     * A connection not made within [timeout] ms, or failed, is tried again up to [retryCount] times.
     */
    fun connect(macAddress: String?, isConfigDevice: Boolean = false, timeout: Long = BleConstant.DEVICE_RECONNECT_TIMEOUT, retryCount: Int = 3) {
        if (macAddress.isNullOrEmpty() || !ble.isBleEnable()) return
        if (isConfigNet && !isConfigDevice) return
        val device = DeviceManage.findDeviceByMacAddress(macAddress)
        if (device is SingleBleDevice && device.connectTimeTag > System.currentTimeMillis()) return
        if (isConnect(macAddress)) return
        if (!BleThreadConnectThread.isAlive) synchronized(BleThreadConnectThread) {
            if (!BleThreadConnectThread.isAlive) BleThreadConnectThread.start()
        }
        BleThreadConnectThread.handler.post {
            ble.cancelCallback(macAddress)
            ble.connect(macAddress, object : BleConnectCallback<BleDevice>() {
                override fun onConnectionChanged(device: BleDevice?) {
                    if (device?.isConnected == true) {
                        device.retryCount = 0
                        BleThreadConnectThread.handler.removeCallbacksAndMessages(macAddress)
                    }
                }

                override fun onConnectFailed(device: BleDevice?, errorCode: Int) = retry(macAddress, isConfigDevice, timeout, retryCount)
            })
            BleThreadConnectThread.handler.postAtTime({
                if (!isConnect(macAddress)) retry(macAddress, isConfigDevice, timeout, retryCount)
            }, macAddress, android.os.SystemClock.uptimeMillis() + timeout)
        }
    }

    private fun retry(macAddress: String, isConfigDevice: Boolean, timeout: Long, retryCount: Int) {
        BleThreadConnectThread.handler.removeCallbacksAndMessages(macAddress)
        val device = getBleDevice(macAddress) ?: return
        if (device.isConnected || device.retryCount >= retryCount) {
            device.retryCount = 0
            return
        }
        device.retryCount++
        if (device.isConnecting) ble.disconnect(device)
        BleThreadConnectThread.handler.postAtTime({ connect(macAddress, isConfigDevice, timeout, retryCount) }, macAddress,
            android.os.SystemClock.uptimeMillis() + 500)
    }

    /** Drops the pending connection attempts to [macAddress]. */
    fun clearConnectEvent(macAddress: String?) {
        macAddress ?: return
        if (BleThreadConnectThread.isAlive) BleThreadConnectThread.handler.removeCallbacksAndMessages(macAddress)
        ble.cancelCallback(macAddress)
        getBleDevice(macAddress)?.retryCount = 0
    }

    fun startScan(timeout: Long = BleConstant.SCAN_TIMEOUT) {
        Ble.options().setScanPeriod(timeout)
        ble.startScan(null)
    }

    fun stopScan() = ble.stopScan()

    /** A device is being configured until [endConfigNet], or until [lifecycle] is destroyed. */
    fun startConfigNet(lifecycle: Lifecycle) {
        isConfigNet = true
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) endConfigNet() })
    }

    fun endConfigNet() {
        isConfigNet = false
    }

    /** Connects every BLE device of the user that is not connected. */
    fun tryConnectAllDevice() {
        DeviceManage.forEachDevice(DeviceNetType.BLE) {
            if (it is SingleBleDevice && it.bleDevice?.isConnected != true) connect(it.macAddress)
        }
    }
}
