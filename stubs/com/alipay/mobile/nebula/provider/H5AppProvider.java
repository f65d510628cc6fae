// Stand-in for the mPaaS Nebula container (not served): what the container knows of installed mini-programs.
package com.alipay.mobile.nebula.provider;

import com.alipay.mobile.nebula.appcenter.model.AppInfo;

public interface H5AppProvider {
    AppInfo getAppInfo(String appId);

    String getVersion(String appId);

    boolean isInstalled(String appId, String version);

    boolean isRNApp(String appId);
}
