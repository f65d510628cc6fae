/*
 * Adapts the Jieli OTA SDK's BluetoothOTAManager to the app's BLE library. The SDK's hooks for
 * connecting, disconnecting, finding the gatt and sending bytes are implemented with
 * BleHelper.ble, and BLE events (connection changes, notifications, MTU) are fed back into the
 * SDK. A caller first uses startOTA(path, callback). When services that include the OTA service
 * are discovered, notifications are enabled and the SDK upgrade starts, with SDK events forwarded
 * to the stored UpgradeCallback.
 */
package com.mivirix.net.lan.ble.ota.jieli

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.util.JL_Log
import com.mivirix.common.utils.BgHandler
import com.mivirix.common.utils.Lg
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.common.utils.toJson
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.init.NetInitImpl
import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.BleWrapperCallback2
import com.mivirix.net.lan.ble.status.BleCallbackListenerManage

import java.util.UUID

class JLOtaManage(private val singleBleDevice: SingleBleDevice?) : BluetoothOTAManager(NetInitImpl.context), JLOtaHandler,
    BleWrapperCallback2, IUpgradeCallback {

    companion object {
        val SERVER = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB")
        val CHARACTERISTIC_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB")
        val CHARACTERISTIC_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Set by startOTA; until then every SDK upgrade event forwarded below is dropped.
     */
    private var upgradeCallback: UpgradeCallback? = null

    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Looked up from the BLE library by the device's MAC address on each access rather than
     * cached; null when there is no device or gatt.
     */
    private val bluetoothGatt2: BluetoothGatt?
        get() = BleHelper.ble.getBleRequest().getBluetoothGatt(singleBleDevice?.getMacAddress())

    /**
     * Reads the gatt stored on the wrapped BleDevice under the key "gatt"; getConnectedDevice and
     * the connectedDevice calls below go through it.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt {
        return singleBleDevice?.bleDevice?.get<BluetoothGatt>("gatt") as BluetoothGatt
    }

    override fun disconnectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        BleHelper.ble.disconnect(singleBleDevice?.bleDevice)
    }

    override fun getConnectedDevice(): BluetoothDevice {
        return connectedBluetoothGatt.device
    }

    override fun connectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        BleHelper.ble.connect(bluetoothDevice?.address, null)
    }

    /**
     * The write is asynchronous, so the result is always true; a failure only shows up in the log.
     */
    override fun sendDataToDevice(bluetoothDevice: BluetoothDevice?, data: ByteArray?): Boolean {
        BleHelper.ble.writeByUuid(
            singleBleDevice?.bleDevice,
            data,
            SERVER,
            CHARACTERISTIC_WRITE,
            object : BleWriteCallback<BleDevice?>() {

                override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {

                    Lg.d("更新:Ota onWriteSuccess")

                }

                override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
                    super.onWriteFailed(device, failedCode)
                    Lg.d(("更新:Ota otaonWriteFailed:" + failedCode).toString())

                }
            })
        return true
    }


    /**
     * Only a gatt that has the OTA service is set up for upgrade here.
     */
    override fun onServicesDiscovered(bleDevice: BleDevice?, gatt: BluetoothGatt?) {
        super.onServicesDiscovered(bleDevice, gatt)
        if (gatt?.getService(SERVER) != null) {
            // Runs 3 s after discovery unless onNotifySuccess has already started OTA and
            // removed this task.
            val delayedStart = Runnable {
                // Passes this object as the SDK's upgrade callback, so SDK events come back
                // through onStartOTA, onProgress, onError and the other overrides below.
                startOTA(this@JLOtaManage)
            }
            BgHandler.handler.postDelayed(delayedStart, 3000)

            BleHelper.ble.enableNotifyByUuid(
                bleDevice,
                true,
                SERVER,
                CHARACTERISTIC_NOTIFY,
                object : BleNotifyCallback<BleDevice?>() {
                    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
                        Lg.d("更新:Ota onChanged:${Conversion.bytes2StrHex(characteristic?.value)}")
                        // Feeds each notification from the OTA notify characteristic into the SDK,
                        // taking the device from the gatt on the notifying BleDevice.
                        onReceiveDeviceData((device?.get<BluetoothGatt>("gatt") as BluetoothGatt).device, characteristic?.value)
                    }

                    override fun onNotifySuccess(device: BleDevice?) {
                        super.onNotifySuccess(device)
                        // Cancels the pending 3 s start before starting the upgrade now that
                        // notifications are on.
                        BgHandler.handler.removeCallbacks(delayedStart)
                        startOTA(this@JLOtaManage)
                        Lg.d("更新:Ota onNotifySuccess:${device?.bleAddress}")
                    }

                    override fun onNotifyCanceled(device: BleDevice?) {
                        super.onNotifyCanceled(device)
                        Lg.d("更新:Ota onNotifyCanceled:${device?.bleAddress}")
                    }

                    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
                        super.onNotifyFailed(device, failedCode)
                        Lg.d("更新:Ota onNotifyFailed:${device?.bleAddress}")
                    }
                })
        }
    }

    /**
     * 回调连接状态 0:断开 1:已连接  2:连接失败  3:连接中  4:断开中
     */
    override fun onBtDeviceConnection(bluetoothDevice: BluetoothDevice?, status: Int) {
        super.onBtDeviceConnection(bluetoothDevice, status)

    }

    /**
     * Translates the BLE library's state into the SDK codes listed above: connecting gives 3,
     * connected gives 4 then 1, and a disconnected device that is not connecting gives 0.
     */
    override fun onConnectionChanged(bleDevice: BleDevice?) {
        super.onConnectionChanged(bleDevice)
        if (bleDevice?.isConnecting == true) {
            // Keeps the latest BleDevice, so later gatt lookups through getConnectedBluetoothGatt
            // use it.
            singleBleDevice?.bleDevice = bleDevice

            onBtDeviceConnection(connectedDevice, 3)
        } else if (bleDevice?.isConnected == true) {
            onBtDeviceConnection(connectedDevice, 4)
            onBtDeviceConnection(connectedDevice, 1)
        } else if (bleDevice?.isDisconnected == true && bleDevice.isConnecting == false) {
            onBtDeviceConnection(connectedDevice, 0)
        }
    }

    override fun onConnectFailed(bleDevice: BleDevice?, errorCode: Int) {
        onBtDeviceConnection(connectedDevice, 2)
    }

    /**
     * Notifications seen through the general BLE callback are also passed to the SDK, using the
     * device found by MAC address.
     */
    override fun onChanged(bleDevice: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onChanged(bleDevice, characteristic)
        onReceiveDeviceData(bluetoothGatt2?.device, characteristic?.value)

    }

    /**
     * Forwards the new MTU to the SDK's gatt-based overload.
     */
    override fun onMtuChanged(bleDevice: BleDevice?, mtu: Int, status: Int) {
        onMtuChanged(bluetoothGatt2, mtu, status)

    }


    override fun onCancelOTA() {
        upgradeCallback?.onCancelOTA()

    }

    override fun onNeedReconnect(address: String?) {
        upgradeCallback?.onNeedReconnect(address ?: return)
    }

    override fun onStopOTA() {
        upgradeCallback?.onStopOTA()
    }

    override fun onProgress(type: Int, progress: Float) {
        upgradeCallback?.onProgress(type, progress)
    }

    override fun onStartOTA() {
        upgradeCallback?.onStartOTA()
    }

    override fun onError(error: BaseError?) {
        Log.e("JL_OTA", "onStartOTA:升级异常 ${error?.toJson()}")
        upgradeCallback?.onError(error ?: return)

    }

    /**
     * Configures the SDK once at construction: no device authentication, reconnect enabled, an MTU
     * of 20 with an MTU change requested, and no Jieli server. SDK logging follows Lg.isDebug.
     */
    init {
        val configure = BluetoothOTAConfigure()
        configure.priority = 0
        configure.useReconnect = true
        configure.isUseAuthDevice = false
        configure.mtu = 20
        configure.isNeedChangeMtu = true
        configure.isUseJLServer = false
        JL_Log.setLog(Lg.isDebug)

        configure(configure)

        // When a gatt already exists for the device, the SDK is told the device is connected and
        // an MTU of 20 is requested. The result is passed on with status 0, whatever status the
        // library reported.
        if (bluetoothGatt2?.device != null) {

            onBtDeviceConnection(bluetoothGatt2?.device, 1)
            BleHelper.ble.setMTU(
                bluetoothGatt2?.device?.address,
                20,
                object : BleMtuCallback<BleDevice?>() {
                    override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
                        super.onMtuChanged(device, mtu, status)
                        this@JLOtaManage.onMtuChanged(bluetoothGatt2, mtu, 0)
                    }
                })
        }
    }

    /**
     * Does not start the transfer itself. It sets the firmware path, keeps the callback, registers
     * this object under the device's MAC address in BleCallbackListenerManage and marks the device
     * as upgrading. The SDK upgrade is started in onServicesDiscovered. Nothing is registered when
     * no gatt is found for the address.
     */
    override fun startOTA(path: String, upgradeCallback: UpgradeCallback) {
        bluetoothOption.firmwareFilePath = path

        this.upgradeCallback = upgradeCallback
        bluetoothGatt2?.device?.address?.let { BleCallbackListenerManage.bleCallbackListeners[it] = this }

        singleBleDevice?.setOtaing(true)
    }

}
