// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

public abstract class BleConnectCallback<T> {
    public void onConnectionChanged(T device) {}
    public void onConnectFailed(T device, int errorCode) {}
    public void onServicesDiscovered(T device, BluetoothGatt gatt) {}
    public void onReady(T device) {}
}
