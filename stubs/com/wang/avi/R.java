// Stand-in for the R class of AVLoadingIndicatorView (com.wang.avi), which is not served: its one read
// resource, app_name, is the app's.
package com.wang.avi;

public final class R {
    public static final class string {
        public static final int app_name = app.oupespower.app.R.string.app_name;
    }
}
