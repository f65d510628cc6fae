// Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: only the members this project calls.
package com.jieli.jl_bt_ota.util;

public final class CHexConver {
    public static int byteToInt(byte b) { return b & 0xFF; }
    public static byte intToByte(int i) { return (byte) i; }
}
