// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble.utils;

public final class CrcUtils {
    public static final class CRC16 {
        /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over bytes[offset, offset+len). */
        public static int CRC16_CCITT_FALSE(byte[] bytes, int offset, int len) {
            int crc = 0xFFFF;
            for (int i = offset; i < offset + len; i++) {
                crc ^= (bytes[i] & 0xFF) << 8;
                for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            return crc & 0xFFFF;
        }
    }
}
