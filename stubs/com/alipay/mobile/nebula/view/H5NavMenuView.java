// Stand-in for the mPaaS Nebula container (not served): a page view the app may provide (it provides none).
package com.alipay.mobile.nebula.view;

public interface H5NavMenuView {
}
