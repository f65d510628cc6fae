package com.mivirix.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import android.bluetooth.BluetoothProfile
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.mivirix.net.init.NetInitImpl
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.ota.jieli.JLOtaManage

/** The JieLi OTA manager over the BLE library's link to [address] (its OTA service, see JLOtaManage). */
class OTAManager private constructor() : BluetoothOTAManager(NetInitImpl.context) {

    /** The device being upgraded. */
    @Volatile
    var address: String? = null

    @Volatile
    private var reconnectAddr: String? = null

    /** Where the device comes back after a reboot, when it comes back elsewhere. */
    fun setReconnectAddr(address: String?) {
        reconnectAddr = address
    }

    override fun getConnectedBluetoothGatt(): BluetoothGatt? = BleHelper.ble.getBluetoothGatt(address)

    override fun getConnectedDevice(): BluetoothDevice? = connectedBluetoothGatt?.device

    override fun connectBluetoothDevice(device: BluetoothDevice?) = BleHelper.ble.connect(device?.address ?: reconnectAddr, null)

    override fun disconnectBluetoothDevice(device: BluetoothDevice?) = BleHelper.ble.disconnect(BleHelper.getBleDevice(device?.address))

    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        val bleDevice = BleHelper.getBleDevice(address)
        if (bleDevice?.isConnected != true || data == null) return false
        // The write completes later on the BLE thread; the next piece goes only once this one is written.
        val written = java.util.concurrent.CompletableFuture<Boolean>()
        BleHelper.ble.writeByUuid(bleDevice, data, JLOtaManage.SERVER, JLOtaManage.CHARACTERISTIC_WRITE, object : BleWriteCallback<BleDevice>() {
            override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) { written.complete(true) }
            override fun onWriteFailed(device: BleDevice?, failedCode: Int) { written.complete(false) }
        })
        return try { written.get(5, java.util.concurrent.TimeUnit.SECONDS) } catch (e: Exception) { false }
    }

    companion object {
        private val shared by lazy { OTAManager() }

        @JvmStatic
        fun getInstance(): OTAManager = shared

        /** A BluetoothProfile state as the OTA manager counts it: 0 disconnected, 1 connected, 3 connecting, 4 disconnecting. */
        @JvmStatic
        fun changeConnectStatus(status: Int): Int = when (status) {
            BluetoothProfile.STATE_CONNECTED -> 1
            BluetoothProfile.STATE_CONNECTING -> 3
            BluetoothProfile.STATE_DISCONNECTING -> 4
            else -> 0
        }
    }
}
