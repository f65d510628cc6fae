// Stand-in for the mPaaS Nebula container (not served). Nothing is fetched: preset packages count as
// installed, any named mini-program downloads as version 1.0.0.0, and every call answers its
// callback at once on the caller's thread. startApp records the mini-program and opens its page
// (com.alipay.mobile.h5container.api.H5Page) with the title bar, option menu and loading view made
// by the app's providers and one instance of each registered plugin.
package com.mpaas.nebula.adapter.api;

import android.content.Context;
import android.os.Bundle;
import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Plugin;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.appcenter.download.H5DownloadRequest;
import com.alipay.mobile.nebula.appcenter.model.AppInfo;
import com.alipay.mobile.nebula.provider.H5AppProvider;
import com.alipay.mobile.nebula.provider.H5ViewProvider;
import com.alipay.mobile.nebula.provider.TinyOptionMenuViewProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebula.view.AbsTinyOptionMenuView;
import com.alipay.mobile.nebula.view.H5TitleView;
import com.mpaas.framework.adapter.api.MPFramework;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MPNebula {
    static final String DOWNLOAD_VERSION = "1.0.0.0";
    private static final Map<String, String[]> plugins = new ConcurrentHashMap<>();
    private static final Map<String, String> downloaded = new ConcurrentHashMap<>();
    private static final Map<String, String> installed = new ConcurrentHashMap<>();
    private static final List<String> startedApps = new CopyOnWriteArrayList<>();
    private static volatile H5ViewProvider viewProvider;

    private static final H5AppProvider appProvider = new H5AppProvider() {
        @Override public AppInfo getAppInfo(String appId) {
            String version = appId == null ? null : installed.get(appId);
            return version == null ? null : new AppInfo(appId, version);
        }

        @Override public String getVersion(String appId) { return appId == null ? null : installed.get(appId); }

        @Override public boolean isInstalled(String appId, String version) {
            return version != null && version.equals(getVersion(appId));
        }

        @Override public boolean isRNApp(String appId) { return false; }
    };

    /** The container's own mini-program provider, installed by QuinoxlessFramework.init. */
    public static H5AppProvider appProvider() { return appProvider; }

    /** Plugins of scope "page" are made for each page opened; the actions are those they take. */
    public static void registerH5Plugin(String className, String bundleName, String scope, String[] actions) {
        // This stub ignores bundleName and drops any plugin whose scope is not "page", unlike
        // mPaaS Nebula, which also registers plugins of "session" and "service" scope.
        if ("page".equals(scope)) plugins.put(className, actions == null ? new String[0] : actions);
    }

    public static void loadOfflineNebula(String configAsset, MPNebulaOfflineInfo... infos) {
        for (MPNebulaOfflineInfo info : infos) installed.put(info.appId, info.version);
    }

    /** The stand-in's packages carry no signatures, so there is nothing to verify. */
    public static void enableAppVerification(String publicKey) { }

    public static void setCustomViewProvider(H5ViewProvider provider) { viewProvider = provider; }

    public static void downloadApp(String appId, MpaasNebulaDownloadCallback callback) {
        H5DownloadRequest request = new H5DownloadRequest();
        if (appId == null || appId.trim().isEmpty()) {
            callback.onFailed(request, 404, "no mini-program named " + appId);
        } else if (downloaded.containsKey(appId) || installed.containsKey(appId)) {
            callback.onAppHasDownloaded(appId, installed.containsKey(appId) ? installed.get(appId) : downloaded.get(appId));
        } else {
            downloaded.put(appId, DOWNLOAD_VERSION);
            callback.onProgress(request, 100);
            callback.onFinish(request, appId + "_" + DOWNLOAD_VERSION + ".amr");
        }
    }

    public static void installApp(String appId, MpaasNebulaInstallCallback callback) {
        String version = appId == null ? null : installed.get(appId);
        if (version != null) {
            callback.onAppHasInstalled(appId, version);
        } else if (appId != null && downloaded.containsKey(appId)) {
            installed.put(appId, downloaded.get(appId));
            callback.onResult(true, false);
        } else {
            callback.onResult(false, false);
        }
    }

    /** The stand-in has no newer versions to fetch. */
    public static void updateAllApp(MpaasNebulaUpdateCallback callback, boolean force) {
        if (callback != null) callback.onResult(true, false);
    }

    public static void startApp(String appId, Bundle params) {
        if (!QuinoxlessFramework.initSuccess()) QuinoxlessFramework.init();
        startedApps.add(String.valueOf(appId));
        Context context = QuinoxlessFramework.getApplication();
        try {
            Class<? extends MPTinyBaseIntermediateLoadingView> loading = MPTinyHelper.getInstance().loadingViewClass;
            if (loading != null) {
                AppInfo info = appProvider.getAppInfo(appId);
                loading.getConstructor(Context.class).newInstance(context).initView(info != null ? info : new AppInfo(appId, null));
            }
            H5ViewProvider views = viewProvider;
            H5TitleView title = views == null ? null : views.createTitleView(context);
            Object menus = H5Utils.getProvider(TinyOptionMenuViewProvider.class.getName());
            AbsTinyOptionMenuView menu = menus == null ? null : ((TinyOptionMenuViewProvider) menus).createView(context);
            H5Page page = new H5Page(appId, params != null ? params : new Bundle(), title, menu);
            for (Map.Entry<String, String[]> plugin : plugins.entrySet()) {
                Constructor<?> make = Class.forName(plugin.getKey()).getDeclaredConstructor();
                make.setAccessible(true);
                page.addPlugin((H5Plugin) make.newInstance(), plugin.getValue());
            }
            MPFramework.<H5Service>getExternalService(H5Service.class.getName()).addPage(page);
            if (menu != null) {
                menu.setH5Page(page);
                menu.setCloseButtonOnClickListener(v -> page.exit());
            }
            page.initPlugins();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every mini-program startApp was asked for, in order. */
    public static List<String> getStartedApps() { return startedApps; }
}
