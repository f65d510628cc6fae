/*
 * Forwards every callback from the BLE library to two places in a fixed order. First it goes to
 * BleDeviceStatusInterceptor, which is shared by all devices. Then it goes to the one per-device
 * callback registered in bleCallbackListeners under the device's BLE address. Most handlers call
 * the superclass version before either. Events with no device go only to the interceptor: adapter
 * on/off, scan start and stop, and scan failure. The object's only shared state is the address map
 * and the discovery hook.
 */
package com.mivirix.net.lan.ble.status

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

import com.mivirix.net.lan.ble.BleHelper
import com.mivirix.net.lan.ble.BleWrapperCallback2

object BleCallbackListenerManage : BleWrapperCallback<BleDevice>(), SystemBluetoothStatusCallback {
    // BLE address -> per-device callback
    internal val bleCallbackListeners : MutableMap<String, BleWrapperCallback2> by lazy { mutableMapOf() }

    /**
     * A single hook rather than a set: assigning a new lambda replaces the previous one, and the
     * default does nothing.
     */
    internal var serverDiscoveryListener: (BleDevice) -> Unit = {}

    override fun onReady(device: BleDevice?) {
        super.onReady(device)
        // Notifications are requested before any observer hears that the device is ready.
        BleHelper.enableNotify(device, true)
        BleDeviceStatusInterceptor.onReady(device)
        bleCallbackListeners[device?.bleAddress]?.onReady(device)
    }

    override fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {
        super.onParsedData(device, scanRecord)
        BleDeviceStatusInterceptor.onParsedData(device, scanRecord)
        bleCallbackListeners[device?.bleAddress]?.onParsedData(device, scanRecord)
    }

    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onChanged(device, characteristic)
        BleDeviceStatusInterceptor.onChanged(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onChanged(device, characteristic)
    }

    override fun onConnectionChanged(device: BleDevice?) {
        super.onConnectionChanged(device)
        BleDeviceStatusInterceptor.onConnectionChanged(device)
        bleCallbackListeners[device?.bleAddress]?.onConnectionChanged(device)
    }

    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
        super.onConnectFailed(device, errorCode)
        BleDeviceStatusInterceptor.onConnectFailed(device, errorCode)
        bleCallbackListeners[device?.bleAddress]?.onConnectFailed(device, errorCode)
    }

    override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
        super.onServicesDiscovered(device, gatt)
        // Stores the GATT handle on the device under the key "gatt" before forwarding. The
        // interceptor, the per-device callback and the discovery hook can then all read it from
        // the device they receive.
        device?.put("gatt", gatt)
        BleDeviceStatusInterceptor.onServicesDiscovered(device, gatt)
        bleCallbackListeners[device?.bleAddress]?.onServicesDiscovered(device, gatt)
        // Runs last, after both observers have seen the discovery, and only when the device is
        // non-null.
        device?.let { serverDiscoveryListener(it) }
    }

    override fun onReadSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onReadSuccess(device, characteristic)
        BleDeviceStatusInterceptor.onReadSuccess(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onReadSuccess(device, characteristic)
    }

    override fun onReadFailed(device: BleDevice?, failedCode: Int) {
        super.onReadFailed(device, failedCode)
        BleDeviceStatusInterceptor.onReadFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onReadFailed(device, failedCode)
    }

    override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onWriteSuccess(device, characteristic)
        BleDeviceStatusInterceptor.onWriteSuccess(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onWriteSuccess(device, characteristic)
    }

    override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onWriteFailed(device, failedCode)
        BleDeviceStatusInterceptor.onWriteFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onWriteFailed(device, failedCode)
    }

    override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
        super.onDescReadSuccess(device, descriptor)
        BleDeviceStatusInterceptor.onDescReadSuccess(device, descriptor)
        bleCallbackListeners[device?.bleAddress]?.onDescReadSuccess(device, descriptor)
    }

    override fun onDescReadFailed(device: BleDevice?, failedCode: Int) {
        super.onDescReadFailed(device, failedCode)
        BleDeviceStatusInterceptor.onDescReadFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onDescReadFailed(device, failedCode)
    }

    override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
        super.onDescWriteSuccess(device, descriptor)
        BleDeviceStatusInterceptor.onDescWriteSuccess(device, descriptor)
        bleCallbackListeners[device?.bleAddress]?.onDescWriteSuccess(device, descriptor)
    }

    override fun onDescWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onDescWriteFailed(device, failedCode)
        BleDeviceStatusInterceptor.onDescWriteFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onDescWriteFailed(device, failedCode)
    }

    /**
     * Adapter on/off carries no device, so per-device callbacks are not told; only the interceptor
     * hears it.
     */
    override fun bluetoothOn() {
        BleDeviceStatusInterceptor.bluetoothOn()
    }

    override fun bluetoothOff() {
        BleDeviceStatusInterceptor.bluetoothOff()
    }

    override fun onNotifySuccess(device: BleDevice?) {
        super.onNotifySuccess(device)
        BleDeviceStatusInterceptor.onNotifySuccess(device)
        bleCallbackListeners[device?.bleAddress]?.onNotifySuccess(device)
    }

    override fun onNotifyCanceled(device: BleDevice?) {
        super.onNotifyCanceled(device)
        BleDeviceStatusInterceptor.onNotifyCanceled(device)
        bleCallbackListeners[device?.bleAddress]?.onNotifyCanceled(device)
    }

    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
        BleDeviceStatusInterceptor.onNotifyFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onNotifyFailed(device,failedCode)
    }

    /**
     * Scan start, scan stop and scan failure are not tied to one device, so they reach only the
     * interceptor.
     */
    override fun onStop() {
        super.onStop()
        BleDeviceStatusInterceptor.onStop()
    }

    override fun onStart() {
        super.onStart()
        BleDeviceStatusInterceptor.onStart()
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        BleDeviceStatusInterceptor.onScanFailed(errorCode)
    }

    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        super.onLeScan(device, rssi, scanRecord)
        // Unlike the other handlers, here the per-device callback hears a scan result before the
        // interceptor does.
        bleCallbackListeners[device?.bleAddress]?.onLeScan(device, rssi, scanRecord)
        BleDeviceStatusInterceptor.onLeScan(device, rssi, scanRecord)
    }

    override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
        super.onMtuChanged(device, mtu, status)
        BleDeviceStatusInterceptor.onMtuChanged(device, mtu, status)
        bleCallbackListeners[device?.bleAddress]?.onMtuChanged(device, mtu, status)
    }

}
