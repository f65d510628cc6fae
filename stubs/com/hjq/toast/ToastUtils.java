// Stand-in for hjq ToastUtils (com.hjq.toast): shows each text as an android.widget.Toast on the main thread,
// replacing the one before.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Unlike hjq ToastUtils, which throws when show is called before init, this stub falls back to the
 * running application. If that cannot be found, it shows nothing.
 */
public final class ToastUtils {
    private static Application sApp;
    private static Toast sToast;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {}

    public static void init(Application app) { sApp = app; }

    public static void show(int id) {
        Application app = app();
        if (app != null) show(app.getText(id));
    }

    public static void show(Object object) { show(object != null ? object.toString() : "null"); }

    public static void show(CharSequence text) {
        if (TextUtils.isEmpty(text)) return;
        run(() -> {
            Application app = app();
            if (app == null) return;
            if (sToast != null) sToast.cancel();
            sToast = Toast.makeText(app, text, Toast.LENGTH_SHORT);
            sToast.show();
        });
    }

    public static void cancel() {
        run(() -> { if (sToast != null) sToast.cancel(); });
    }

    private static void run(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    /** The application given to init, else the running one. */
    private static Application app() {
        if (sApp == null) {
            try {
                sApp = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return sApp;
    }
}
