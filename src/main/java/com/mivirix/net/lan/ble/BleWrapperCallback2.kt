/*
 * Merges the library's connect, notify, write, read, descriptor and MTU callbacks with the system
 * Bluetooth on/off callbacks into one listener type. Every method has an empty default body, so an
 * implementer overrides only the events it needs. The scan, parsed-record, connection-change,
 * service-discovery, ready and characteristic-change methods have no override modifier, so this
 * interface declares them itself rather than inheriting them.
 */
package com.mivirix.net.lan.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import cn.com.heaton.blelibrary.ble.callback.wrapper.ConnectWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.DescWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.MtuWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.NotifyWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.ReadWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.WriteWrapperCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord
import com.mivirix.net.lan.ble.status.SystemBluetoothStatusCallback

interface BleWrapperCallback2 : ConnectWrapperCallback<BleDevice>,
    NotifyWrapperCallback<BleDevice>,
    WriteWrapperCallback<BleDevice>,
    ReadWrapperCallback<BleDevice>,
    DescWrapperCallback<BleDevice>,
    MtuWrapperCallback<BleDevice>,
    SystemBluetoothStatusCallback{

    /**
     * Receives the raw scan record bytes with the RSSI; the device and the bytes may each be null.
     */
    fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
    }
    fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {
    }
    /**
     * Carries only the device, while onConnectFailed below also passes an error code.
     */
    fun onConnectionChanged(device: BleDevice?) {
    }
    fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
    }
    fun onReady(device: BleDevice?) {
    }
    override fun onNotifySuccess(device: BleDevice?) {
    }
    override fun onNotifyCanceled(device: BleDevice?) {
    }
    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
    }
    override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
    }
    override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
    }
    override fun onReadFailed(device: BleDevice?, failedCode: Int) {
    }
    override fun onReadSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
    }
    override fun onDescReadFailed(device: BleDevice?, failedCode: Int) {
    }
    override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
    }
    override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
    }
    override fun onDescWriteFailed(device: BleDevice?, failedCode: Int) {
    }
    fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
    }
    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
    }
    /**
     * Passes the MTU together with a status value and does nothing unless overridden.
     */
    override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
    }
    /**
     * These come from SystemBluetoothStatusCallback and do nothing by default, so Bluetooth on/off
     * changes are ignored unless overridden.
     */
    override fun bluetoothOn() {
    }
    override fun bluetoothOff() {
    }
}
