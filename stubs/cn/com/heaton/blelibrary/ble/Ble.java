// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary), which no registry serves: only the
// members this project calls. There is no radio: the "air" is the list of Peripheral stand-ins that a
// test or the starter adds; scans find them, connections open a GATT on the framework's BluetoothDevice
// (under Robolectric the peripheral's service is made discoverable on it), writes reach the peripheral
// and what it answers comes back as notifications. Events reach the library-wide BleWrapperCallback and
// the per-call callbacks on one background thread, as a real stack calls back off the main thread.
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadDescCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

@SuppressWarnings({"unchecked", "rawtypes", "deprecation", "MissingPermission"})
public class Ble<T extends BleDevice> {

    /** A BLE peripheral in the air. */
    public interface Peripheral {
        String getAddress();
        String getName();
        int getRssi();
        byte[] getScanRecord();
        /** A write from the phone; returns the values it notifies back, in order. */
        List<byte[]> onWrite(UUID characteristic, byte[] value);
        default byte[] onRead(UUID characteristic) { return null; }
        default void onConnectionChanged(boolean connected) {}
    }

    public interface InitCallback {
        void success();
        void failed(int failedCode);
    }

    public static final class Options {
        boolean autoConnect, ignoreRepeat, throwBleException;
        int serviceBindFailedRetryCount, connectFailedRetryCount, maxConnectNum = 7;
        long connectTimeout = 10000, scanPeriod = 12000;
        UUID uuidService, uuidWriteCha, uuidNotifyCha;
        BleWrapperCallback wrapper = new BleWrapperCallback() {};
        public Options setLogBleEnable(boolean v) { BleLog.enabled = v; return this; }
        public Options setThrowBleException(boolean v) { throwBleException = v; return this; }
        public Options setAutoConnect(boolean v) { autoConnect = v; return this; }
        public Options setIgnoreRepeat(boolean v) { ignoreRepeat = v; return this; }
        public Options setServiceBindFailedRetryCount(int v) { serviceBindFailedRetryCount = v; return this; }
        public Options setConnectFailedRetryCount(int v) { connectFailedRetryCount = v; return this; }
        public Options setConnectTimeout(long v) { connectTimeout = v; return this; }
        public Options setMaxConnectNum(int v) { maxConnectNum = v; return this; }
        public Options setScanPeriod(long v) { scanPeriod = v; return this; }
        public Options setUuidService(UUID v) { uuidService = v; return this; }
        public Options setUuidWriteCha(UUID v) { uuidWriteCha = v; return this; }
        public Options setUuidNotifyCha(UUID v) { uuidNotifyCha = v; return this; }
        public Options setBleWrapperCallback(BleWrapperCallback v) { wrapper = v; return this; }
        /**
         * Always reports success and never calls failed. The real library first checks that the
         * phone supports BLE and calls failed when it does not.
         */
        public Ble<BleDevice> create(Context context, InitCallback callback) {
            INSTANCE.options = this;
            INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (callback != null) callback.success();
            return INSTANCE;
        }
    }

    private static final Ble INSTANCE = new Ble();
    private static final List<Peripheral> AIR = new CopyOnWriteArrayList<>();

    public static Options options() { return INSTANCE.options; }
    public static <T extends BleDevice> Ble<T> getInstance() { return INSTANCE; }
    public static void addPeripheral(Peripheral p) { AIR.add(p); }
    /** The peripheral leaves the air: a link to it drops. */
    public static void removePeripheral(Peripheral p) {
        AIR.remove(p);
        INSTANCE.disconnect(INSTANCE.getBleDevice(p.getAddress()));
    }

    private Options options = new Options();
    private Context context;
    private final Handler handler;
    private final Map<String, T> devices = new ConcurrentHashMap<>();
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Map<String, List<BleConnectCallback<T>>> connectCallbacks = new ConcurrentHashMap<>();
    private final Map<String, BleNotifyCallback<T>> notifyCallbacks = new ConcurrentHashMap<>();
    private final Set<String> notifying = ConcurrentHashMap.newKeySet();
    private volatile boolean scanning;
    private BleScanCallback<T> scanCallback;
    private BleStatusCallback statusCallback;

    private Ble() {
        HandlerThread thread = new HandlerThread("Ble");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private BleWrapperCallback<T> wrapper() { return options.wrapper; }

    private Peripheral peripheral(String mac) {
        for (Peripheral p : AIR) if (p.getAddress().equalsIgnoreCase(mac)) return p;
        return null;
    }

    private T deviceFor(String mac, String name) {
        T d = devices.get(mac);
        if (d == null) {
            d = (T) new BleDevice(mac, name);
            devices.put(mac, d);
        }
        return d;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        if (value != null) c.setValue(value);
        return c;
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // Enables the adapter directly and ignores the activity. The real library asks the user
    // through an activity started with BluetoothAdapter.ACTION_REQUEST_ENABLE.
    public void turnOnBlueTooth(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.isEnabled()) return;
        adapter.enable();
        if (statusCallback != null) handler.post(() -> statusCallback.onBluetoothStatusChanged(true));
    }

    public void turnOffBlueTooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        stopScan();
        disconnectAll();
        adapter.disable();
        if (statusCallback != null) handler.post(() -> statusCallback.onBluetoothStatusChanged(false));
    }

    public void setBleStatusCallback(BleStatusCallback callback) { statusCallback = callback; }

    public boolean isScanning() { return scanning; }

    public void startScan(BleScanCallback<T> callback) {
        if (scanning || !isBleEnable()) return;
        scanning = true;
        scanCallback = callback;
        handler.post(() -> {
            wrapper().onStart();
            if (callback != null) callback.onStart();
            advertise(System.currentTimeMillis());
        });
    }

    /** Every second of the scan period each peripheral in the air is heard once. */
    private void advertise(long start) {
        if (!scanning) return;
        if (System.currentTimeMillis() - start >= options.scanPeriod) {
            stopScan();
            return;
        }
        for (Peripheral p : AIR) {
            T d = deviceFor(p.getAddress(), p.getName());
            byte[] record = p.getScanRecord();
            StringBuilder hex = new StringBuilder();
            for (byte b : record) hex.append(String.format("%02X", b));
            d.setScanRecord(hex.toString());
            wrapper().onLeScan(d, p.getRssi(), record);
            wrapper().onParsedData(d, new ScanRecord(record));
            if (scanCallback != null) scanCallback.onLeScan(d, p.getRssi(), record);
        }
        handler.postDelayed(() -> advertise(start), 1000);
    }

    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        BleScanCallback<T> callback = scanCallback;
        scanCallback = null;
        handler.post(() -> {
            wrapper().onStop();
            if (callback != null) callback.onStop();
        });
    }

    public T getBleDevice(String mac) { return mac == null ? null : devices.get(mac); }

    public List<T> getConnectedDevices() {
        List<T> list = new ArrayList<>();
        for (T d : devices.values()) if (d.isConnected()) list.add(d);
        return list;
    }

    public Ble<T> getBleRequest() { return this; }

    public BluetoothGatt getBluetoothGatt(String mac) { return mac == null ? null : gatts.get(mac); }

    public void connect(String mac, BleConnectCallback<T> callback) {
        if (mac == null) return;
        if (callback != null) {
            connectCallbacks.computeIfAbsent(mac, k -> new CopyOnWriteArrayList<>());
            if (!connectCallbacks.get(mac).contains(callback)) connectCallbacks.get(mac).add(callback);
        }
        Peripheral p = peripheral(mac);
        T d = deviceFor(mac, p == null ? null : p.getName());
        if (!d.isDisconnected()) return;
        if (getConnectedDevices().size() >= options.maxConnectNum || !isBleEnable()) {
            handler.post(() -> connectFailed(d, 2));
            return;
        }
        d.setConnectionState(BleDevice.CONNECTING);
        handler.post(() -> {
            connectionChanged(d);
            if (p == null || !AIR.contains(p)) {
                handler.postDelayed(() -> {
                    if (d.isConnecting()) {
                        d.setConnectionState(BleDevice.DISCONNECT);
                        connectFailed(d, 2);
                    }
                }, options.connectTimeout);
                return;
            }
            // The GATT gets an empty callback, so nothing arrives through BluetoothGattCallback as
            // on a real stack. State and data reach the library only through the calls made in
            // this stub.
            BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase())
                    .connectGatt(context, false, new BluetoothGattCallback() {});
            if (options.uuidService != null) offerService(gatt);
            gatts.put(mac, gatt);
            d.setConnectionState(BleDevice.CONNECTED);
            p.onConnectionChanged(true);
            connectionChanged(d);
            wrapper().onServicesDiscovered(d, gatt);
            for (BleConnectCallback<T> c : callbacks(mac)) c.onServicesDiscovered(d, gatt);
            wrapper().onReady(d);
            for (BleConnectCallback<T> c : callbacks(mac)) c.onReady(d);
        });
    }

    /** Under Robolectric a GATT only lists what its shadow was told it can discover. */
    private void offerService(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(options.uuidService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (options.uuidWriteCha != null) service.addCharacteristic(characteristic(options.uuidWriteCha, null));
        if (options.uuidNotifyCha != null) service.addCharacteristic(characteristic(options.uuidNotifyCha, null));
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, gatt);
            shadow.getClass().getMethod("addDiscoverableService", BluetoothGattService.class).invoke(shadow, service);
        } catch (Exception ignored) {
        }
        gatt.discoverServices();
    }

    private List<BleConnectCallback<T>> callbacks(String mac) {
        List<BleConnectCallback<T>> list = connectCallbacks.get(mac);
        return list == null ? new ArrayList<>() : list;
    }

    private void connectionChanged(T d) {
        wrapper().onConnectionChanged(d);
        for (BleConnectCallback<T> c : callbacks(d.getBleAddress())) c.onConnectionChanged(d);
    }

    private void connectFailed(T d, int code) {
        wrapper().onConnectFailed(d, code);
        for (BleConnectCallback<T> c : callbacks(d.getBleAddress())) c.onConnectFailed(d, code);
    }

    public void disconnect(T device) {
        if (device == null || device.isDisconnected()) return;
        String mac = device.getBleAddress();
        device.setConnectionState(BleDevice.DISCONNECT);
        handler.post(() -> {
            BluetoothGatt gatt = gatts.remove(mac);
            if (gatt != null) gatt.close();
            notifying.removeIf(k -> k.startsWith(mac + "/"));
            Peripheral p = peripheral(mac);
            if (p != null) p.onConnectionChanged(false);
            connectionChanged(device);
        });
    }

    public void disconnectAll() {
        for (T d : getConnectedDevices()) disconnect(d);
    }

    /** Drops a connect callback, or with a MAC address every connect callback of that device. */
    public void cancelCallback(Object callback) {
        if (callback instanceof String) connectCallbacks.remove(callback);
        else for (List<BleConnectCallback<T>> list : connectCallbacks.values()) list.remove(callback);
    }

    // The RSSI is the peripheral's fixed value. The real library reads it from the link through
    // BluetoothGatt.readRemoteRssi.
    public void readRssi(T device, BleReadRssiCallback<T> callback) {
        if (device == null) return;
        handler.post(() -> {
            Peripheral p = peripheral(device.getBleAddress());
            if (p != null && device.isConnected() && callback != null) callback.onReadRssiSuccess(device, p.getRssi());
        });
    }

    // Reports success with the requested size at once, without asking the peripheral. On Android
    // the size comes from BluetoothGatt.requestMtu and the onMtuChanged the peer's answer
    // triggers, and that size can differ from the one requested.
    public boolean setMTU(String mac, int mtu, BleMtuCallback<T> callback) {
        T d = getBleDevice(mac);
        if (d == null || !d.isConnected()) return false;
        handler.post(() -> {
            wrapper().onMtuChanged(d, mtu, BluetoothGatt.GATT_SUCCESS);
            if (callback != null) callback.onMtuChanged(d, mtu, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    // The service argument is ignored and no descriptor is written, so notifications start at once
    // for any characteristic of a connected device. A real stack enables them with
    // setCharacteristicNotification and a write to the client configuration descriptor, and fails
    // when the service lacks the characteristic.
    public void enableNotifyByUuid(T device, boolean enable, UUID service, UUID characteristic, BleNotifyCallback<T> callback) {
        if (device == null) return;
        String key = device.getBleAddress() + "/" + characteristic;
        handler.post(() -> {
            if (!device.isConnected()) {
                wrapper().onNotifyFailed(device, 2);
                if (callback != null) callback.onNotifyFailed(device, 2);
                return;
            }
            if (enable) {
                notifying.add(key);
                if (callback != null) notifyCallbacks.put(key, callback);
                wrapper().onNotifySuccess(device);
                if (callback != null) callback.onNotifySuccess(device);
            } else {
                notifying.remove(key);
                BleNotifyCallback<T> old = notifyCallbacks.remove(key);
                wrapper().onNotifyCanceled(device);
                if (old != null) old.onNotifyCanceled(device);
            }
        });
    }

    // Neither the service nor the characteristic is looked up, so any UUID reaches the peripheral
    // and success is reported without a GATT write. The real library writes the characteristic
    // found under the given service.
    public void writeByUuid(T device, byte[] data, UUID service, UUID characteristic, BleWriteCallback<T> callback) {
        if (device == null) return;
        handler.post(() -> {
            Peripheral p = peripheral(device.getBleAddress());
            if (p == null || !device.isConnected()) {
                wrapper().onWriteFailed(device, 2);
                if (callback != null) callback.onWriteFailed(device, 2);
                return;
            }
            List<byte[]> replies = p.onWrite(characteristic, data);
            BluetoothGattCharacteristic written = characteristic(characteristic, data);
            wrapper().onWriteSuccess(device, written);
            if (callback != null) callback.onWriteSuccess(device, written);
            if (replies != null) for (byte[] reply : replies) notify(device, reply);
        });
    }

    /** A value the peripheral notifies, heard only on characteristics with notifications on. */
    private void notify(T device, byte[] value) {
        for (String key : new HashSet<>(notifying)) {
            if (!key.startsWith(device.getBleAddress() + "/")) continue;
            BluetoothGattCharacteristic c = characteristic(UUID.fromString(key.substring(key.indexOf('/') + 1)), value);
            wrapper().onChanged(device, c);
            BleNotifyCallback<T> callback = notifyCallbacks.get(key);
            if (callback != null) callback.onChanged(device, c);
        }
    }

    public void readByUuid(T device, UUID service, UUID characteristic, BleReadCallback<T> callback) {
        if (device == null) return;
        handler.post(() -> {
            Peripheral p = peripheral(device.getBleAddress());
            byte[] value = p != null && device.isConnected() ? p.onRead(characteristic) : null;
            if (value == null) {
                wrapper().onReadFailed(device, 2);
                if (callback != null) callback.onReadFailed(device, 2);
                return;
            }
            BluetoothGattCharacteristic c = characteristic(characteristic, value);
            wrapper().onReadSuccess(device, c);
            if (callback != null) callback.onReadSuccess(device, c);
        });
    }

    public void readDesByUuid(T device, UUID service, UUID characteristic, UUID descriptor, BleReadDescCallback<T> callback) {
        if (device == null) return;
        handler.post(() -> {
            Peripheral p = peripheral(device.getBleAddress());
            byte[] value = p != null && device.isConnected() ? p.onRead(descriptor) : null;
            if (value == null) {
                wrapper().onDescReadFailed(device, 2);
                if (callback != null) callback.onDescReadFailed(device, 2);
                return;
            }
            BluetoothGattDescriptor d = new BluetoothGattDescriptor(descriptor, BluetoothGattDescriptor.PERMISSION_READ);
            d.setValue(value);
            wrapper().onDescReadSuccess(device, d);
            if (callback != null) callback.onDescReadSuccess(device, d);
        });
    }
}
