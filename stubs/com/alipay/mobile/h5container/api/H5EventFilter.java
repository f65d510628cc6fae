// Stand-in for the mPaaS Nebula container (not served): the JS API actions one plugin takes.
package com.alipay.mobile.h5container.api;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class H5EventFilter {
    final Set<String> actions = new CopyOnWriteArraySet<>();

    public void addAction(String action) { actions.add(action); }
}
