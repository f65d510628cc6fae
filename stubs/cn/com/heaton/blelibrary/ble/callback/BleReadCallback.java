// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleReadCallback<T> {
    public void onReadSuccess(T device, BluetoothGattCharacteristic characteristic) {}
    public void onReadFailed(T device, int failedCode) {}
}
