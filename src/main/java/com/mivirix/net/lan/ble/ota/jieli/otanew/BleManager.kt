/*
 * Starts a JieLi firmware upgrade through the OTAManager singleton. StartJlOta sets the target
 * address and firmware path, then either uses a BleDevice that is already connected or connects
 * through the BLE library. Once the link is ready, it turns on the OTA notify characteristic and
 * calls startOTA. Each connection change goes through report to OTAManager, translated into its
 * status numbers, and to the registered BleEventCallbacks.
 */
package com.mivirix.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.ota.jieli.JLOtaManage
import java.util.concurrent.CopyOnWriteArrayList

/** Runs a JieLi OTA: connects to the device, turns its OTA notifications on and starts OTAManager. */
class BleManager private constructor() {
    /**
     * Copy-on-write, so report can iterate while callbacks are registered or removed from other
     * threads.
     */
    private val callbacks = CopyOnWriteArrayList<BleEventCallback>()

    @Volatile
    private var reconnectDevAddr: String? = null

    /** The address the device had before the upgrade rebooted it. */
    fun setReconnectDevAddr(address: String?) {
        reconnectDevAddr = address
    }

    fun registerBleEventCallback(callback: BleEventCallback) {
        // A callback already registered is ignored, so it is not notified twice.
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun unregisterBleEventCallback(callback: BleEventCallback) {
        callbacks.remove(callback)
    }

    /** Upgrades the device at [address] with the firmware file [path]; [callback] hears progress and the end. */
    fun StartJlOta(address: String?, path: String, callback: IUpgradeCallback) {
        if (address == null) {
            callback.onError(BaseError(0, "no device address"))
            return
        }
        val ota = OTAManager.getInstance()
        ota.address = address
        ota.bluetoothOption.firmwareFilePath = path
        val start = { device: BleDevice ->
            BleHelper.enableNotify(device, true, JLOtaManage.SERVER, JLOtaManage.CHARACTERISTIC_NOTIFY)
            ota.startOTA(callback)
        }
        // When the device is already connected, this reports it as connected and starts at once,
        // without waiting for onReady.
        BleHelper.getBleDevice(address)?.takeIf { it.isConnected }?.let {
            report(address, BluetoothProfile.STATE_CONNECTED)
            start(it)
            return
        }
        BleHelper.ble.connect(address, object : BleConnectCallback<BleDevice>() {
            override fun onConnectionChanged(device: BleDevice?) {
                report(address, when {
                    device?.isConnected == true -> BluetoothProfile.STATE_CONNECTED
                    device?.isConnecting == true -> BluetoothProfile.STATE_CONNECTING
                    else -> BluetoothProfile.STATE_DISCONNECTED
                })
            }

            override fun onReady(device: BleDevice?) {
                // Removes this callback from the library, so that a later reconnect to the address
                // does not run start a second time.
                BleHelper.ble.cancelCallback(this)
                device?.let(start)
            }

            override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
                BleHelper.ble.cancelCallback(this)
                report(address, BluetoothProfile.STATE_DISCONNECTED)
                callback.onError(BaseError(errorCode, "connect failed"))
            }
        })
    }

    private fun report(address: String, status: Int) {
        // getRemoteDevice needs an upper-case MAC, hence the uppercase call. With no default
        // adapter the device is null and is still reported.
        val device = BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address.uppercase())
        OTAManager.getInstance().onBtDeviceConnection(device, OTAManager.changeConnectStatus(status))
        callbacks.forEach { it.onBleConnection(device, status) }
    }

    companion object {
        /**
         * Created on the first getInstance call; lazy is synchronized by default, so only one
         * instance is ever shared.
         */
        private val shared by lazy { BleManager() }

        @JvmStatic
        fun getInstance(): BleManager = shared
    }
}
