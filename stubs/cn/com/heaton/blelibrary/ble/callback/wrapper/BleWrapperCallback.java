// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
// The library-wide callback set with Ble.options().setBleWrapperCallback: it hears every event.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cn.com.heaton.blelibrary.ble.model.ScanRecord;

/**
 * Every handler here has an empty body, so a subclass overrides only the events it needs and all
 * other events are dropped without effect.
 */
public abstract class BleWrapperCallback<T> implements ConnectWrapperCallback<T>, NotifyWrapperCallback<T>,
        WriteWrapperCallback<T>, ReadWrapperCallback<T>, DescWrapperCallback<T>, MtuWrapperCallback<T> {
    public void onStart() {}
    public void onStop() {}
    public void onScanFailed(int errorCode) {}
    public void onLeScan(T device, int rssi, byte[] scanRecord) {}
    public void onParsedData(T device, ScanRecord scanRecord) {}
    public void onConnectionChanged(T device) {}
    public void onConnectFailed(T device, int errorCode) {}
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {}
    public void onReady(T device) {}
    public void onChanged(T device, BluetoothGattCharacteristic characteristic) {}
    public void onNotifySuccess(T device) {}
    public void onNotifyCanceled(T device) {}
    public void onNotifyFailed(T device, int failedCode) {}
    public void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic) {}
    public void onWriteFailed(T device, int failedCode) {}
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {}
    public void onReadFailed(T device, int failedCode) {}
    public void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor) {}
    public void onDescReadFailed(T device, int failedCode) {}
    public void onDescWriteSuccess(T device, BluetoothGattDescriptor descriptor) {}
    public void onDescWriteFailed(T device, int failedCode) {}
    public void onMtuChanged(T device, int mtu, int status) {}
}
