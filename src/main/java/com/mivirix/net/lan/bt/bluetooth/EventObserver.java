package com.mivirix.net.lan.bt.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Hears every classic Bluetooth connection of BTManager. */
public interface EventObserver {
    default void onWrite(BluetoothDevice device, String tag, byte[] value, boolean result) {}
    default void onRead(BluetoothDevice device, byte[] value) {}
    /** [state] is one of Connection.STATE_*. */
    default void onConnectionStateChanged(BluetoothDevice device, int state) {}
    default void onBondStateChanged(BluetoothDevice device, boolean isBond) {}
}
