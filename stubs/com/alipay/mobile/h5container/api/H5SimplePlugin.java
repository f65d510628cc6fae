// Stand-in for the mPaaS Nebula container (not served): a plugin that takes and intercepts nothing by itself.
package com.alipay.mobile.h5container.api;

public abstract class H5SimplePlugin implements H5Plugin {
    @Override public void onPrepare(H5EventFilter filter) { }

    @Override public void onInitialize(H5CoreNode coreNode) { }

    @Override public boolean handleEvent(H5Event event, H5BridgeContext context) { return false; }

    @Override public boolean interceptEvent(H5Event event, H5BridgeContext context) { return false; }

    @Override public void onRelease() { }
}
