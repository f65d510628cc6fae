// Stand-in for the mPaaS Quinoxless framework (not served): whether the user agreed to the privacy terms.
package com.alipay.mobile.framework.quinoxless;

import android.content.Context;

public class QuinoxlessPrivacyUtil {
    private static volatile boolean agreed;

    public static void sendPrivacyAgreedBroadcast(Context context) { agreed = true; }

    public static boolean isUserAgreed(Context context) { return agreed; }

    public static void setUserAgreedState(Context context, boolean state) { agreed = state; }
}
