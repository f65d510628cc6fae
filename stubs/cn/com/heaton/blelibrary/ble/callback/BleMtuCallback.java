// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleMtuCallback<T> {
    public void onMtuChanged(T device, int mtu, int status) {}
}
