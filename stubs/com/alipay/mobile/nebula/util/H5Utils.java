// Stand-in for the mPaaS Nebula container (not served): the providers the app and the container install, by name.
package com.alipay.mobile.nebula.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class H5Utils {
    private static final Map<String, Object> providers = new ConcurrentHashMap<>();

    public static void setProvider(String name, Object provider) {
        if (provider == null) providers.remove(name); else providers.put(name, provider);
    }

    public static Object getProvider(String name) { return providers.get(name); }
}
