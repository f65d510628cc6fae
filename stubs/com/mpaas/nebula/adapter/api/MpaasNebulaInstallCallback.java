// Stand-in for the mPaaS Nebula container (not served): what a mini-program install reports.
package com.mpaas.nebula.adapter.api;

public abstract class MpaasNebulaInstallCallback {
    public void onAppHasInstalled(String appId, String version) { }

    public void onResult(boolean success, boolean isPatch) { }
}
