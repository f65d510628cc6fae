// Stand-in for the mPaaS Nebula container (not served): a node plugins are initialized with (the page).
package com.alipay.mobile.h5container.api;

public interface H5CoreNode {
}
