/*
 * Keeps one Connection per MAC address in a concurrent map and returns the same one until
 * disconnectConnection removes it. Connections report through the observer list this singleton
 * shares with them. A bond-state receiver, registered on the first initialize, reports bonding to
 * the same observers. destroy disconnects and drops every connection, clears the observers and
 * unregisters the receiver, after which initialize can register it again.
 */
package com.mivirix.net.lan.bt.bluetooth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Classic Bluetooth links by MAC address, bonding, and the observers of both. */
@SuppressLint("MissingPermission")
public class BTManager {
    public static boolean isDebugMode;
    private static final BTManager INSTANCE = new BTManager();

    public static BTManager getInstance() { return INSTANCE; }

    private Application app;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Only BOND_BONDED counts as bonded: BOND_BONDING, BOND_NONE and a missing extra all reach
     * observers as false.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (device != null) for (EventObserver o : observers) o.onBondStateChanged(device, bond == BluetoothDevice.BOND_BONDED);
        }
    };

    /**
     * Package-private so that each Connection notifies this same list.
     */
    List<EventObserver> observers() { return observers; }

    public void initialize(Application app) {
        // Only the first call since creation or destroy registers the receiver; a later
        // Application is ignored.
        if (this.app != null) return;
        this.app = app;
        app.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public boolean isInitialized() { return app != null; }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    /**
     * Null when there is no adapter or the address fails checkBluetoothAddress, which wants
     * upper-case hex such as 00:11:22:AA:BB:CC. So a lower-case MAC yields null here, and
     * BOND_NONE from getBondState.
     */
    private BluetoothDevice device(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac) ? null : adapter.getRemoteDevice(mac);
    }

    public Connection createConnection(String mac) {
        // An existing entry is returned whatever its state, so a Connection that disconnected by
        // itself but is still in the map is reused.
        Connection c = connections.get(mac);
        if (c != null) return c;
        BluetoothDevice device = device(mac);
        if (device == null) return null;
        c = new Connection(this, device);
        connections.put(mac, c);
        return c;
    }

    /**
     * The null check is needed because ConcurrentHashMap throws on a null key.
     */
    public Connection getConnection(String mac) { return mac == null ? null : connections.get(mac); }

    public void disconnectConnection(String mac) {
        Connection c = connections.remove(mac);
        if (c != null) c.disconnect();
    }

    public int getBondState(String mac) {
        BluetoothDevice device = device(mac);
        return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
    }

    public void createBond(String mac) {
        BluetoothDevice device = device(mac);
        // createBond only starts bonding; the outcome arrives later through bondReceiver.
        if (device != null) device.createBond();
    }

    /** BluetoothDevice.removeBond is hidden: reached by reflection. */
    public void removeBond(String mac) {
        BluetoothDevice device = device(mac);
        try {
            if (device != null) device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception ignored) {
        }
    }

    public void destroy() {
        // ConcurrentHashMap's key view tolerates the removals disconnectConnection makes while it
        // is being iterated.
        for (String mac : connections.keySet()) disconnectConnection(mac);
        observers.clear();
        if (app != null) {
            try {
                app.unregisterReceiver(bondReceiver);
            } catch (Exception ignored) {
            }
            app = null;
        }
    }
}
