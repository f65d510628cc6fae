// Stand-in for the mPaaS Nebula container (not served): what a mini-program download reports.
package com.mpaas.nebula.adapter.api;

import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest;

public abstract class MpaasNebulaDownloadCallback {
    public void onAppHasDownloaded(String appId, String version) { }

    public void onFinish(H5DownloadRequest request, String savePath) { }

    public void onProgress(H5DownloadRequest request, int progress) { }

    public void onFailed(H5DownloadRequest request, int errorCode, String errorMsg) { }
}
