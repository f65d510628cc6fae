// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleWriteCallback<T> {
    public void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic) {}
    public void onWriteFailed(T device, int failedCode) {}
}
