// Stand-in for the mPaaS Nebula container (not served): what an update of all mini-programs reports.
package com.mpaas.nebula.adapter.api;

public abstract class MpaasNebulaUpdateCallback {
    public void onResult(boolean success, boolean isLimit) { }
}
