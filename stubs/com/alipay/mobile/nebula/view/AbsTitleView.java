// Stand-in for the mPaaS Nebula container (not served): base of the app's title bars. Back and close
// leave the mini-program's page; an option tap is passed to the page's web side ("optionMenu").
package com.alipay.mobile.nebula.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.service.H5Service;
import com.mpaas.framework.adapter.api.MPFramework;
import java.util.List;

public abstract class AbsTitleView implements H5TitleView {
    public static class MenuData {
        private final String icon;

        public MenuData(String icon) { this.icon = icon; }

        public String getIcon() { return icon; }
    }

    public abstract void setBackgroundAlphaValue(int alpha);

    public abstract void setBackgroundColor(int color);

    public abstract String getTitle();

    public abstract void setSubTitle(String subTitle);

    public abstract TextView getMainTitleView();

    public abstract TextView getSubTitleView();

    public abstract void setTitleImage(Bitmap bitmap);

    public abstract void showTitleLoading(boolean show);

    public abstract void showCloseButton(boolean show);

    public abstract void resetTitle();

    public abstract View getContentView();

    public abstract void showBackButton(boolean show);

    public abstract void showBackHome(boolean show);

    public abstract void showOptionMenu(boolean show);

    public abstract void setOptionMenu(boolean reset, boolean override, boolean isTinyApp, List<? extends MenuData> menus);

    public abstract View getOptionMenuContainer(int index);

    public abstract View getPopAnchor();

    private H5Page page() {
        return MPFramework.<H5Service>getExternalService(H5Service.class.getName()).findPage(this);
    }

    protected void invokePageBackEvent() {
        H5Page page = page();
        if (page != null) page.exit();
    }

    protected void invokePageCloseEvent() {
        H5Page page = page();
        if (page != null) page.exit();
    }

    /** The stand-in's mini-program has one page, which is its home page already. */
    protected void invokeHomeClickEvent() {
    }

    protected void invokeOptionClickEvent(int index, boolean fromMenu) {
        H5Page page = page();
        if (page != null) page.getBridge().sendDataWarpToWeb("optionMenu", new JSONObject().fluentPut("index", index), null);
    }

    protected void notifyTitleBarChanged() {
        H5Page page = page();
        if (page != null && page.getOptionMenu() != null) page.getOptionMenu().onTitleChange(this);
    }
}
