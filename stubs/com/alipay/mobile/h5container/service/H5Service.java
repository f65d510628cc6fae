// Stand-in for the mPaaS Nebula container (not served): the stack of open mini-program pages.
package com.alipay.mobile.h5container.service;

import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.view.H5TitleView;
import java.util.ArrayList;
import java.util.List;

public class H5Service {
    private final List<H5Page> pages = new ArrayList<>();

    public synchronized H5Page getTopH5Page() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public synchronized void addPage(H5Page page) { pages.add(page); }

    public synchronized void removePage(H5Page page) { pages.remove(page); }

    /** The open page whose title bar this is, or null. */
    public synchronized H5Page findPage(H5TitleView titleBar) {
        for (H5Page page : pages) if (page.getH5TitleBar() == titleBar) return page;
        return null;
    }
}
