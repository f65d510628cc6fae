/*
 * Provides a home-screen widget that lists the user's scenes and runs one when it is tapped.
 * updateAppWidget wires each widget instance's list adapter and click template. getdata refills
 * the shared sceneList from the server, asynchronously. notifyLists makes every scene widget
 * rebuild its rows. Taps come back to onReceive, which finds the tapped scene in sceneList and
 * sends its commands.
 */
package com.mivirix.app.ui.appWidget.scene

import com.mivirix.app.ui.appWidget.widgetHost
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import app.oupespower.app.R
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.app.lib.check.SyncLocalDeviceChecker
import com.mivirix.app.lib.http.pojo.SceneNewPo
import com.mivirix.app.lib.repository.getToken
import com.mivirix.app.lib.utils.SceneUtils
import com.mivirix.app.ui.appWidget.scene.SceneQuickControlFactory.Companion.sceneList
import com.tencent.mmkv.MMKV
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * The scene widget: a list of the user's scenes; tapping one runs it (each device and group of the
 * scene is sent its stored state, as the scene tab does).
 */
class SceneQuickControlAppWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * MMKV may not be set up yet when the widget runs before the app, so it is initialized only if
     * needed.
     */
    override fun onEnabled(context: Context) {
        if (MMKV.getRootDir() == null) MMKV.initialize(context)
    }

    /**
     * Sets the list adapter and click template of widget [appWidgetId]; [isLoad] refetches the scenes,
     * otherwise an empty token (signed out) empties them. All scene widgets' lists are then redrawn.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isLoad: Boolean = false) {
        val views = RemoteViews(context.packageName, R.layout.quick_control_scene_widget)
        val adapterIntent = Intent(context, SceneQuickControlServer::class.java).putExtra("appWidgetId", appWidgetId)
        // Making the data the intent's own URI keeps the intents of different widget ids from
        // comparing equal, since intent equality ignores extras.
        adapterIntent.data = Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, adapterIntent)
        val clickIntent = Intent(context, SceneQuickControlAppWidget::class.java).setAction("clickAction").putExtra("appWidgetId", appWidgetId)
        clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
        // From API 31 the template must be mutable so that rows can fill in their extras.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0, clickIntent, flags))

        // A blank token (signed out) empties the list. With isLoad, the fetch runs in the
        // background and notifies again when its answer arrives.
        if (SyncLocalDeviceChecker.repository.getToken().isBlank()) sceneList.clear()
        else if (isLoad) getdata(context)
        // Redraws right away with whatever the list holds now.
        notifyLists(context)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != "clickAction") return
        val sceneId = intent.getStringExtra("sceneID") ?: return
        // Matched by the string form of sceneId; an unknown id sends nothing.
        sceneList.firstOrNull { it.sceneId.toString() == sceneId }?.let { SceneUtils.sendAllCmdOrder(it) }
    }

    /** Replaces [sceneList] with the user's scenes from the server, then redraws the lists. */
    fun getdata(context: Context) {
        // Chinese locales use one host and all others the other; widgetHost can swap either for
        // the debug server.
        val host = if (Locale.getDefault().language == "zh") widgetHost("https://api-cn.iotcloud.example") else widgetHost("https://api-us.iotcloud.example")
        val request = Request.Builder()
            .url(host + "/api/app/scene/list?token=" + SyncLocalDeviceChecker.repository.getToken()).get().build()
        // enqueue runs the request off the caller's thread and calls back on an OkHttp thread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            // Failures are ignored, and the old list stays.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Any parse error or missing field lands in the empty catch, leaving the list
                    // unchanged.
                    val body = JSONObject.parseObject(response.body?.string())
                    // Only ret "1" replaces the list.
                    if (body.getString("ret") == "1") {
                        val scenes = JSON.parseArray(body.getString("info"), SceneNewPo::class.java)
                        // Cleared and refilled in place, because other code holds this same list.
                        sceneList.clear()
                        sceneList.addAll(scenes)
                        notifyLists(context)
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Covers every scene widget instance, not only the one being updated.
     */
    private fun notifyLists(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        manager.notifyAppWidgetViewDataChanged(
            manager.getAppWidgetIds(ComponentName(context, SceneQuickControlAppWidget::class.java)), R.id.widget_list
        )
    }
}
