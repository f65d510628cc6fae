// Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: only the members this project calls.
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("jl_ota", Context.MODE_PRIVATE);
    }
}
