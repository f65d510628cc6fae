package com.mivirix.net.device.abs;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.mivirix.common.Config;
import com.mivirix.common.utils.obv.NewObservable;
import com.mivirix.net.lan.ble.pojo.BlePackage;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * A device of the user. Written in Java so that both kinds of subclass and caller are served: those
 * that use checkOnline, deviceNetType, macAddress as properties and those that call getX()/setX().
 * onCreate starts its lifecycle (listeners registered with it live until onDestory) and deviceScope.
 * onlineObverse and openObverse tell observers (with the deviceId) when checkOnline or checkOpen changes.
 */
public abstract class Device extends DeviceMessages implements LifecycleOwner {
    private String deviceId, macAddress, firmwareVersion, produceId, deviceKey, token, deviceProtocol;
    private String deviceName, deviceModelName, mpassUrl, network;
    private Integer rssi, roomId;
    private int checkOnline, checkOpen;
    private boolean otaing;
    private long bindTimestamp, upTime;

    private final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler onlineHandler = new Handler(Looper.getMainLooper());
    private final Handler openHandler = new Handler(Looper.getMainLooper());
    private final NewObservable<String> onlineObverse = new NewObservable<>();
    private final NewObservable<String> openObverse = new NewObservable<>();
    private CoroutineScope deviceScope = newScope();

    private static CoroutineScope newScope() {
        return CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null)
                .plus(kotlinx.coroutines.Dispatchers.getIO()));
    }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
    public String getProduceId() { return produceId; }
    public void setProduceId(String produceId) { this.produceId = produceId; }
    public String getDeviceKey() { return deviceKey; }
    public void setDeviceKey(String deviceKey) { this.deviceKey = deviceKey; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getDeviceProtocol() { return deviceProtocol; }
    public void setDeviceProtocol(String deviceProtocol) { this.deviceProtocol = deviceProtocol; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceModelName() { return deviceModelName; }
    public void setDeviceModelName(String deviceModelName) { this.deviceModelName = deviceModelName; }
    public String getMpassUrl() { return mpassUrl; }
    public void setMpassUrl(String mpassUrl) { this.mpassUrl = mpassUrl; }
    public String getNetwork() { return network; }
    public void setNetwork(String network) { this.network = network; }
    public Integer getRssi() { return rssi; }
    public void setRssi(Integer rssi) { this.rssi = rssi; }
    public Integer getRoomId() { return roomId; }
    public void setRoomId(Integer roomId) { this.roomId = roomId; }
    public long getBindTimestamp() { return bindTimestamp; }
    public void setBindTimestamp(long bindTimestamp) { this.bindTimestamp = bindTimestamp; }
    public long getUpTime() { return upTime; }
    public void setUpTime(long upTime) { this.upTime = upTime; }
    public boolean isOtaing() { return otaing; }
    public void setOtaing(boolean otaing) { this.otaing = otaing; }

    /** 1 online, 0 offline. */
    public int getCheckOnline() { return checkOnline; }
    public void setCheckOnline(int checkOnline) {
        if (this.checkOnline == checkOnline) return;
        this.checkOnline = checkOnline;
        onlineHandler.post(() -> onlineObverse.notifyObservers(deviceId));
    }

    /** The power attribute ("1"): 0 off, else on. */
    public int getCheckOpen() { return checkOpen; }
    public void setCheckOpen(int checkOpen) {
        if (this.checkOpen == checkOpen) return;
        this.checkOpen = checkOpen;
        openHandler.post(() -> openObverse.notifyObservers(deviceId));
    }

    public abstract DeviceNetType getDeviceNetType();

    /** The cloud relay's port. */
    public int getPort() { return Config.INSTANCE.getCOZYLIFE_TCP_PORT(); }

    @NonNull
    @Override
    public Lifecycle getLifecycle() { return lifecycle; }
    public Handler getMainHandler() { return mainHandler; }
    public Handler getOnlineHandler() { return onlineHandler; }
    public Handler getOpenHandler() { return openHandler; }
    public NewObservable<String> getOnlineObverse() { return onlineObverse; }
    public NewObservable<String> getOpenObverse() { return openObverse; }
    public CoroutineScope getDeviceScope() { return deviceScope; }

    /** Called when the device joins DeviceManage. */
    public void onCreate() {
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
        if (!CoroutineScopeKt.isActive(deviceScope)) deviceScope = newScope();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    /** Called when the device leaves DeviceManage: its listeners go and its jobs stop. */
    public void onDestory() {
        if (lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED) lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        CoroutineScopeKt.cancel(deviceScope, null);
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** Sends a device command; each kind of device sends it its own way. */
    public void sendMessage(String data, String sn) {}

    public List<BlePackage> reqCmdToBlePkg(String cmdOrder) { return BlePackage.reqCmdToPkg(cmdOrder, 34, "01"); }

    public void letDeviceOn() {}
    public void letDeviceOff() {}
    /** Unbinds on the device's side (a BLE device is reset to factory state). */
    public void unbind() {}
    /** Asks for the unbinding that belongs to this device. */
    public void sendUnBindMessage() { unbind(); }
    /** Tells the online observers the device's state as it is now. */
    public void handOnlineNotify() { onlineHandler.post(() -> onlineObverse.notifyObservers(deviceId)); }

    /** Reads the device's state again. */
    public void refresh() {}

    public abstract void sendOtaMessage(String url, int fsize, String sv);

    /** Reads the signal strength; by default the last known one. */
    public void getRssi(Function1<? super Integer, Unit> rssiCallback) {
        if (rssi != null) rssiCallback.invoke(rssi);
    }
}
