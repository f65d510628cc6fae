// Stand-in for the mPaaS Nebula container (not served): a mini-program package preset in the app.
package com.mpaas.nebula.adapter.api;

public class MPNebulaOfflineInfo {
    final String fileName;
    final String appId;
    final String version;

    public MPNebulaOfflineInfo(String fileName, String appId, String version) {
        this.fileName = fileName;
        this.appId = appId;
        this.version = version;
    }
}
