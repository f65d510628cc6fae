// Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: only the members this
// project calls. The subclass carries the link (connect, send, receive); startOTA reads the firmware
// file named by the configure and sends it to the connected device in MTU-sized pieces, reporting
// onStartOTA, onProgress (0-100) and onStopOTA, or onError when there is no file or no connection,
// each on the main thread (as an app that shows them on screen expects).
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.io.File;
import java.nio.file.Files;

public abstract class BluetoothOTAManager {
    public static final int ERROR_NO_FILE = 0x1001, ERROR_NOT_CONNECTED = 0x1002, ERROR_SEND = 0x1003;
    protected final Context context;
    private BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private volatile int connectStatus;
    private volatile int mtu = 20;

    public BluetoothOTAManager(Context context) { this.context = context; }

    public abstract BluetoothGatt getConnectedBluetoothGatt();
    public abstract BluetoothDevice getConnectedDevice();
    public abstract void connectBluetoothDevice(BluetoothDevice device);
    public abstract void disconnectBluetoothDevice(BluetoothDevice device);
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) { option = configure; mtu = configure.mtu; }
    public BluetoothOTAConfigure getBluetoothOption() { return option; }

    /** 0 disconnected, 1 connected, 2 failed, 3 connecting, 4 disconnecting. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) { connectStatus = status; }
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) { if (status == 0) this.mtu = mtu; }
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {}

    public void startOTA(IUpgradeCallback to) {
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        IUpgradeCallback callback = new IUpgradeCallback() {
            public void onStartOTA() { main.post(to::onStartOTA); }
            public void onNeedReconnect(String address) { main.post(() -> to.onNeedReconnect(address)); }
            public void onProgress(int type, float progress) { main.post(() -> to.onProgress(type, progress)); }
            public void onStopOTA() { main.post(to::onStopOTA); }
            public void onCancelOTA() { main.post(to::onCancelOTA); }
            public void onError(BaseError error) { main.post(() -> to.onError(error)); }
        };
        new Thread(() -> {
            File file = option.firmwareFilePath == null ? null : new File(option.firmwareFilePath);
            if (file == null || !file.isFile()) {
                callback.onError(new BaseError(ERROR_NO_FILE, "no firmware file: " + option.firmwareFilePath));
                return;
            }
            if (connectStatus != 1) {
                callback.onError(new BaseError(ERROR_NOT_CONNECTED, "device not connected"));
                return;
            }
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                callback.onStartOTA();
                int step = Math.max(1, mtu);
                for (int i = 0; i < bytes.length; i += step) {
                    byte[] part = java.util.Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + step));
                    if (!sendDataToDevice(getConnectedDevice(), part)) {
                        callback.onError(new BaseError(ERROR_SEND, "send failed at " + i));
                        return;
                    }
                    callback.onProgress(0, Math.min(bytes.length, i + step) * 100f / bytes.length);
                }
                callback.onStopOTA();
            } catch (Exception e) {
                callback.onError(new BaseError(ERROR_SEND, String.valueOf(e.getMessage())));
            }
        }, "JL_OTA").start();
    }
}
