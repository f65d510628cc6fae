// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary), which no registry serves: only the
// members this project calls. A BLE device as the library reports it.
package cn.com.heaton.blelibrary.ble.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection state is a volatile int and the extras map is locked on each get and put; get casts
 * unchecked, so asking for the wrong type fails at the caller's assignment.
 */
public class BleDevice {
    public static final int DISCONNECT = 0, CONNECTING = 1, CONNECTED = 2;
    private final String bleAddress;
    private String bleName, bleAlias, scanRecord;
    private volatile int connectionState = DISCONNECT;
    private final Map<String, Object> extras = new HashMap<>();

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() { return bleAddress; }
    public String getBleName() { return bleName; }
    public String getBleAlias() { return bleAlias; }
    public void setBleAlias(String bleAlias) { this.bleAlias = bleAlias; }
    /** The last advertising data, as hex. */
    public String getScanRecord() { return scanRecord; }
    public void setScanRecord(String scanRecord) { this.scanRecord = scanRecord; }
    public int getConnectionState() { return connectionState; }
    public void setConnectionState(int state) { connectionState = state; }
    public boolean isConnected() { return connectionState == CONNECTED; }
    public boolean isConnecting() { return connectionState == CONNECTING; }
    public boolean isDisconnected() { return connectionState == DISCONNECT; }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) { synchronized (extras) { return (T) extras.get(key); } }
    public void put(String key, Object value) { synchronized (extras) { extras.put(key, value); } }
}
