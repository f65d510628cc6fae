// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattDescriptor;

public abstract class BleReadDescCallback<T> {
    public void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor) {}
    public void onDescReadFailed(T device, int failedCode) {}
}
