// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import android.bluetooth.BluetoothGattDescriptor;

public interface DescWrapperCallback<T> {
    void onDescReadSuccess(T device, BluetoothGattDescriptor descriptor);
    void onDescReadFailed(T device, int failedCode);
    void onDescWriteSuccess(T device, BluetoothGattDescriptor descriptor);
    void onDescWriteFailed(T device, int failedCode);
}
