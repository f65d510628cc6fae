// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

public interface NotifyWrapperCallback<T> {
    void onNotifySuccess(T device);
    void onNotifyCanceled(T device);
    void onNotifyFailed(T device, int failedCode);
}
