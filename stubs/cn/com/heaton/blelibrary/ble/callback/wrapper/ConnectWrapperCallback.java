// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

public interface ConnectWrapperCallback<T> {
    void onConnectFailed(T device, int errorCode);
}
