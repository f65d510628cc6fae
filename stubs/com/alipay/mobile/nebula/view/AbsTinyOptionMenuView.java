// Stand-in for the mPaaS Nebula container (not served): base of the app's option menu; it hears of
// its page's title bar when given the page and when the bar changes.
package com.alipay.mobile.nebula.view;

import android.view.View;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.tiny.menu.TinyAppActionState;

public abstract class AbsTinyOptionMenuView {
    protected void onTitleChange(H5TitleView titleView) { }

    public void setH5Page(H5Page page) {
        if (page.getH5TitleBar() != null) onTitleChange(page.getH5TitleBar());
    }

    public abstract View getView();

    public abstract void hideOptionMenu();

    public abstract void onStateChanged(TinyAppActionState state);

    public abstract void setOptionMenuOnClickListener(View.OnClickListener listener);

    public abstract void setCloseButtonOnClickListener(View.OnClickListener listener);

    public abstract void setCloseButtonOnLongClickListener(View.OnLongClickListener listener);
}
