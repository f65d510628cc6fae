// Stand-in for the mPaaS scan component (not served): there is no camera; a scan reads the content
// the stand-in was given (setScanContent) and answers with it as the result's data, or, with
// nothing given, answers as a cancelled scan (false, null).
package com.alipay.android.phone.scancode.export.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.alipay.android.phone.scancode.export.ScanRequest;

public class MPScan {
    public interface ScanCallback {
        void onScanResult(boolean isProcessed, Intent result);
    }

    private static volatile String content;

    public static void setScanContent(String scanContent) { content = scanContent; }

    public static void startMPaasScanActivity(Activity activity, ScanRequest request, ScanCallback callback) {
        String c = content;
        if (c == null) callback.onScanResult(false, null);
        else callback.onScanResult(true, new Intent().setData(Uri.parse(c)));
    }
}
