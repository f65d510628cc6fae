// Stand-in for the mPaaS Nebula container (not served): the loading view class and the IDE debug launch.
package com.mpaas.nebula.adapter.api;

import android.net.Uri;
import android.os.Bundle;

public class MPTinyHelper {
    private static final MPTinyHelper instance = new MPTinyHelper();

    volatile Class<? extends MPTinyBaseIntermediateLoadingView> loadingViewClass;

    public static MPTinyHelper getInstance() { return instance; }

    /** The stand-in fetches nothing, so the host is not used. */
    public void setTinyAppVHost(String host) { }

    /** Opens the mini-program an IDE debug QR code names; the stand-in names it by the whole URI. */
    public void launchIdeQRCode(Uri uri, Bundle params) {
        MPNebula.startApp(String.valueOf(uri), params);
    }

    public void setLoadingViewClass(Class<? extends MPTinyBaseIntermediateLoadingView> viewClass) {
        loadingViewClass = viewClass;
    }
}
