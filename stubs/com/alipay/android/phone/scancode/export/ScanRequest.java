// Stand-in for the mPaaS scan component (not served): what to scan for.
package com.alipay.android.phone.scancode.export;

public class ScanRequest {
    public enum ScanType { QRCODE }

    private ScanType scanType = ScanType.QRCODE;

    public void setScanType(ScanType scanType) { this.scanType = scanType; }
}
