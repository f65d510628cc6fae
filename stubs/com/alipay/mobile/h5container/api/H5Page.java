// Stand-in for the mPaaS Nebula container (not served): the top page of a started mini-program.
// It holds the title bar and option menu made by the app's providers and one instance of each
// registered plugin; sendEvent delivers a JS API call as the container would.
package com.alipay.mobile.h5container.api;

import android.os.Bundle;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.view.AbsTinyOptionMenuView;
import com.alipay.mobile.nebula.view.H5TitleView;
import com.mpaas.framework.adapter.api.MPFramework;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class H5Page implements H5CoreNode {
    private final String appId;
    private final Bundle params;
    private final H5TitleView titleBar;
    private final AbsTinyOptionMenuView optionMenu;
    private final H5Bridge bridge = new H5Bridge();
    private final Map<H5Plugin, H5EventFilter> plugins = new ConcurrentHashMap<>();

    public H5Page(String appId, Bundle params, H5TitleView titleBar, AbsTinyOptionMenuView optionMenu) {
        this.appId = appId;
        this.params = params;
        this.titleBar = titleBar;
        this.optionMenu = optionMenu;
    }

    public String getAppId() { return appId; }

    public Bundle getParams() { return params; }

    public H5Bridge getBridge() { return bridge; }

    public H5TitleView getH5TitleBar() { return titleBar; }

    public AbsTinyOptionMenuView getOptionMenu() { return optionMenu; }

    /** Takes a plugin for the actions it was registered with and those it adds in onPrepare. */
    public void addPlugin(H5Plugin plugin, String[] actions) {
        H5EventFilter filter = new H5EventFilter();
        if (actions != null) filter.actions.addAll(Arrays.asList(actions));
        plugin.onPrepare(filter);
        plugins.put(plugin, filter);
    }

    public void initPlugins() {
        for (H5Plugin plugin : plugins.keySet()) plugin.onInitialize(this);
    }

    /**
     * A JS API call from the mini-program: each plugin taking the action may intercept it, then
     * they handle it in turn until one says it did. Returns what the handler answered on its
     * bridge context, or null when none answered.
     */
    public JSONObject sendEvent(String action, JSONObject param) {
        H5Event event = new H5Event(action, param, this);
        JSONObject[] result = new JSONObject[1];
        H5BridgeContext context = r -> result[0] = r;
        for (Map.Entry<H5Plugin, H5EventFilter> e : plugins.entrySet()) {
            if (e.getValue().actions.contains(action) && e.getKey().interceptEvent(event, context)) return result[0];
        }
        for (Map.Entry<H5Plugin, H5EventFilter> e : plugins.entrySet()) {
            if (e.getValue().actions.contains(action) && e.getKey().handleEvent(event, context)) break;
        }
        return result[0];
    }

    /** Leaves the mini-program: releases the plugins and removes the page. */
    public void exit() {
        for (H5Plugin plugin : plugins.keySet()) plugin.onRelease();
        plugins.clear();
        MPFramework.<H5Service>getExternalService(H5Service.class.getName()).removePage(this);
    }
}
