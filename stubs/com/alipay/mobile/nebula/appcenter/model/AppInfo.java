// Stand-in for the mPaaS Nebula container (not served): an installed mini-program.
package com.alipay.mobile.nebula.appcenter.model;

public class AppInfo {
    public String appName;
    public String version;

    public AppInfo(String appName, String version) {
        this.appName = appName;
        this.version = version;
    }
}
