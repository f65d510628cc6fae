// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattCharacteristic;

public interface ReadWrapperCallback<T> {
    void onReadSuccess(T device, BluetoothGattCharacteristic characteristic);
    void onReadFailed(T device, int failedCode);
}
