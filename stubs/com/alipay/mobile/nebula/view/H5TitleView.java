// Stand-in for the mPaaS Nebula container (not served): a page's title bar as the container sees it.
package com.alipay.mobile.nebula.view;

public interface H5TitleView {
    int getBackgroundColor();

    void setTitle(String title);
}
