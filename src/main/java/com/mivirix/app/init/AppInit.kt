package com.mivirix.app.init

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import app.oupespower.app.R
import com.hjq.toast.ToastUtils
import com.mivirix.app.AppParams
import com.mivirix.app.lib.utils.language.MultiLanguageUtil
import com.mivirix.app.lib.utils.language.SpUtil
import com.mivirix.common.init.BaseInit
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import rxhttp.RxHttpPlugins
import java.util.concurrent.TimeUnit

/**
 * <p>app init</p>
 * Sets up what the app module alone uses: MMKV, the HTTP client, toasts and the notification
 * channel of the foreground service.
 */
object AppInit : BaseInit() {

    override fun attachBaseContext(app: Application) {
        super.attachBaseContext(app)
        // Repository reads MMKV as early as AppParams is first touched.
        MMKV.initialize(app)
    }

    override fun onCreate(app: Application) {
        super.onCreate(app)
        ToastUtils.init(app)
        // The language chosen in the app (Fragment_language) holds from the next start on.
        if (!SpUtil.getString("locale_language").isNullOrEmpty()) MultiLanguageUtil.changeAppLanguage(app, MultiLanguageUtil.getAppLocale(app), false)
        // A "__debug_url" setting replaces the cloud domain before the first request.
        AppParams.isTestServer()
        RxHttpPlugins.init(OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            // Every cloud call carries the signed-in token as a query parameter, as the widgets send it.
            .addInterceptor { chain ->
                val request = chain.request()
                val token = AppParams.token
                if (token.isBlank() || request.url.queryParameter("token") != null) chain.proceed(request)
                else chain.proceed(request.newBuilder().url(request.url.newBuilder().addQueryParameter("token", token).build()).build())
            }
            .build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("play_music", app.getString(R.string.core_play_music_channel),
                    NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
