// Stand-in for the mPaaS Nebula container (not served): a JS API plugin as the page drives it.
package com.alipay.mobile.h5container.api;

public interface H5Plugin {
    void onPrepare(H5EventFilter filter);

    void onInitialize(H5CoreNode coreNode);

    boolean handleEvent(H5Event event, H5BridgeContext context);

    boolean interceptEvent(H5Event event, H5BridgeContext context);

    void onRelease();
}
