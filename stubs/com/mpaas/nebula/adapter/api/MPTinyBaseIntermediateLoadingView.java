// Stand-in for the mPaaS Nebula container (not served): base of the app's mini-program loading view.
package com.mpaas.nebula.adapter.api;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import com.alipay.mobile.nebula.appcenter.model.AppInfo;

public abstract class MPTinyBaseIntermediateLoadingView extends FrameLayout {
    private final Activity loadingActivity;

    public MPTinyBaseIntermediateLoadingView(Context context) {
        super(context);
        loadingActivity = context instanceof Activity ? (Activity) context : null;
    }

    public Activity getLoadingActivity() { return loadingActivity; }

    public abstract void initView(AppInfo info);

    public abstract void onError();

    public abstract void update(AppInfo info);
}
