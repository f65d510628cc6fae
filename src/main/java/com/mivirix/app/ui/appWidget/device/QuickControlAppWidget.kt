package com.mivirix.app.ui.appWidget.device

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
import com.mivirix.app.lib.check.SyncLocalDeviceChecker
import com.mivirix.app.lib.repository.getToken
import com.mivirix.app.lib.repository.openControlDeviceModel
import com.mivirix.app.ui.page.main.MainActivity
import com.tencent.mmkv.MMKV

/**
 * The device widget: a list of the user's Wi-Fi devices (QuickControlServer/QuickControlFactory).
 * Tapping a device marks it as the one to control and opens the app, whose main screen then opens that
 * device's panel.
 */
class QuickControlAppWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onEnabled(context: Context) {
        if (MMKV.getRootDir() == null) MMKV.initialize(context)
    }

    /**
     * Sets the list adapter and click template of widget [appWidgetId]; [isLoad] refetches the rows,
     * otherwise an empty token (signed out) empties them. All device widgets' lists are then redrawn.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isLoad: Boolean = false) {
        val views = RemoteViews(context.packageName, R.layout.quick_control_widget)
        val adapterIntent = Intent(context, QuickControlServer::class.java).putExtra("appWidgetId", appWidgetId)
        adapterIntent.data = Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.widget_list, adapterIntent)
        val clickIntent = Intent(context, QuickControlAppWidget::class.java).setAction("clickAction").putExtra("appWidgetId", appWidgetId)
        clickIntent.data = Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME))
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0, clickIntent, flags))

        if (SyncLocalDeviceChecker.repository.getToken().isBlank()) QuickControlFactory.mQuickControlList?.clear()
        else if (isLoad) QuickControlFactory(context, null).getdata(context)
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetManager.getAppWidgetIds(ComponentName(context, QuickControlAppWidget::class.java)), R.id.widget_list
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != "clickAction") return
        val deviceId = intent.getStringExtra("content") ?: return
        SyncLocalDeviceChecker.repository.openControlDeviceModel(deviceId)
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
    }
}
