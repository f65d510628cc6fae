// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

public interface MtuWrapperCallback<T> {
    void onMtuChanged(T device, int mtu, int status);
}
