// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {
    public void onStart() {}
    public void onStop() {}
    public void onScanFailed(int errorCode) {}
    public void onLeScan(T device, int rssi, byte[] scanRecord) {}
}
