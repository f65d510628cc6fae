// Stand-in for the mPaaS Nebula container (not served): the app's maker of a page's option menu.
package com.alipay.mobile.nebula.provider;

import android.content.Context;
import com.alipay.mobile.nebula.view.AbsTinyOptionMenuView;

public interface TinyOptionMenuViewProvider {
    AbsTinyOptionMenuView createView(Context context);
}
