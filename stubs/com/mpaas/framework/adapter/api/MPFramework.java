// Stand-in for the mPaaS framework (not served): its services by name; only the page service exists.
package com.mpaas.framework.adapter.api;

import com.alipay.mobile.h5container.service.H5Service;

public class MPFramework {
    private static final H5Service h5Service = new H5Service();

    @SuppressWarnings("unchecked")
    public static <T> T getExternalService(String name) {
        return H5Service.class.getName().equals(name) ? (T) h5Service : null;
    }
}
