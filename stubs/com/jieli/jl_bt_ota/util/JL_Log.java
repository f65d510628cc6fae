// Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: only the members this project calls.
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public final class JL_Log {
    private static boolean enabled;
    public static void setLog(boolean on) { enabled = on; }
    public static void d(String tag, String msg) { if (enabled) Log.d(tag, msg); }
}
