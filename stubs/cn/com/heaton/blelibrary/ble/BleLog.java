// Stand-in for the Android-BLE library (cn.com.heaton.blelibrary): only the members this project calls.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public final class BleLog {
    static boolean enabled;
    public static void e(String tag, String msg) { if (enabled) Log.e(tag, msg); }
}
