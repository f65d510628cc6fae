// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble;

/** Hears the Bluetooth adapter being switched on (true) or off (false). */
public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
