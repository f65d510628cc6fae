// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
// The parsed advertising data of a scanned device.
package cn.com.heaton.blelibrary.ble.model;

public class ScanRecord {
    private final byte[] bytes;
    public ScanRecord(byte[] bytes) { this.bytes = bytes; }
    public byte[] getBytes() { return bytes; }
}
