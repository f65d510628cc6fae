// Stand-in for an mPaaS multimedia utility (not served).
package com.alipay.android.phone.mobilecommon.multimediabiz.biz.http.util;

public class TextUtils {
    public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }
}
