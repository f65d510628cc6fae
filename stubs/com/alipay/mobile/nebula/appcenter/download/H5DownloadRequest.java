// Stand-in for the mPaaS Nebula container (not served): a mini-program package download.
package com.alipay.mobile.nebula.appcenter.download;

public class H5DownloadRequest {
}
