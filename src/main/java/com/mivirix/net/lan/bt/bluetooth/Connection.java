/*
 * Owns one RFCOMM socket. connect opens it on a new thread, and that thread stays in a blocking
 * read loop handing each received chunk to BTManager's observers until the stream ends or fails
 * and disconnect runs. Every state change goes through setState, so observers of a link that opens
 * and later closes hear CONNECTING, CONNECTED and DISCONNECTED in that order. Writes run on the
 * caller's thread.
 */
package com.mivirix.net.lan.bt.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/** A classic Bluetooth (RFCOMM) link to one device; what it reads and writes reaches BTManager's observers. */
@SuppressLint("MissingPermission")
public class Connection {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 4;

    /** Hears one write. */
    public interface WriteCallback {
        void onResult(BluetoothDevice device, String tag, byte[] value, boolean result);
    }

    private final BluetoothDevice device;
    private final BTManager manager;
    private volatile BluetoothSocket socket;
    /**
     * Volatile because the connect thread writes it while callers on other threads read it.
     */
    private volatile int state = STATE_DISCONNECTED;

    Connection(BTManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public BluetoothDevice getDevice() { return device; }
    public int getState() { return state; }
    public boolean isConnected() { return state == STATE_CONNECTED; }

    private void setState(int state) {
        this.state = state;
        for (EventObserver o : manager.observers()) o.onConnectionStateChanged(device, state);
    }

    public void connect(UUID uuid, ConnectCallback callback) {
        // A call while connecting or connected is ignored, and its callback never hears anything.
        if (state != STATE_DISCONNECTED) return;
        setState(STATE_CONNECTING);
        new Thread(() -> {
            boolean succeeded = false;
            try {
                // The socket is stored before the blocking connect so that disconnect from another
                // thread can close it and abort the attempt.
                socket = device.createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                setState(STATE_CONNECTED);
                succeeded = true;
                if (callback != null) callback.onSuccess();
                read(socket.getInputStream());
            } catch (Exception e) {
                // succeeded tells a failed attempt, which gets onFail, from an established link
                // that later ends. The latter gets no callback, and observers see it only as
                // DISCONNECTED.
                boolean wasConnected = succeeded;
                disconnect();
                if (!wasConnected && callback != null) callback.onFail("connect failed: " + device.getAddress(), e);
            }
        }, "BtConnection").start();
    }

    private void read(InputStream input) throws java.io.IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = input.read(buffer)) >= 0) {
            // Each chunk is copied to its exact size: 20 bytes read give a 20-byte array. Chunks
            // need not match message boundaries.
            byte[] value = Arrays.copyOf(buffer, n);
            for (EventObserver o : manager.observers()) o.onRead(device, value);
        }
        // End of stream is turned into an exception so that connect's catch closes the link.
        throw new java.io.IOException("closed");
    }

    /** Writes [value] at once; [callback] (may be null) and the observers hear whether it was written. */
    public void writeImmediately(String tag, byte[] value, WriteCallback callback) {
        boolean ok = false;
        try {
            OutputStream out = socket == null ? null : socket.getOutputStream();
            if (out != null && isConnected()) {
                out.write(value);
                out.flush();
                ok = true;
            }
        } catch (Exception ignored) {
        }
        for (EventObserver o : manager.observers()) o.onWrite(device, tag, value, ok);
        if (callback != null) callback.onResult(device, tag, value, ok);
    }

    public void disconnect() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        socket = null;
        // When already disconnected, observers get no second notification.
        if (state != STATE_DISCONNECTED) setState(STATE_DISCONNECTED);
    }
}
