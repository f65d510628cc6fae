// Stand-in for the mPaaS Quinoxless framework (not served): setup keeps the application and the
// app's callback; init installs the container's mini-program provider and then runs the callback.
package com.alipay.mobile.framework.quinoxless;

import android.app.Application;
import com.alipay.mobile.nebula.provider.H5AppProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.mpaas.nebula.adapter.api.MPNebula;

public class QuinoxlessFramework {
    public interface IInitCallback {
        void onPostInit();
    }

    private static Application app;
    private static IInitCallback callback;
    private static volatile boolean initDone;

    public static void setup(Application application, IInitCallback initCallback) {
        app = application;
        callback = initCallback;
    }

    public static synchronized void init() {
        if (initDone) return;
        if (app == null) throw new IllegalStateException("QuinoxlessFramework.setup was not called");
        H5Utils.setProvider(H5AppProvider.class.getName(), MPNebula.appProvider());
        initDone = true;
        if (callback != null) callback.onPostInit();
    }

    public static boolean initSuccess() { return initDone; }

    public static Application getApplication() { return app; }
}
