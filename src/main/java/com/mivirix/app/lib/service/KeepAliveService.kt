/*
 * Runs as a foreground service that shows a silent, persistent notification on each start command;
 * tapping it opens an activity built from the start intent when there is one. Stopping the service
 * removes the notification, and binding is not supported.
 */
package com.mivirix.app.lib.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.oupespower.app.R
import com.mivirix.app.init.AppInit

class KeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The start intent itself is wrapped, so tapping opens whatever activity it targets; with
        // a null intent the notification has no tap action.
        val pendingIntent =
            if (intent != null){
                // From API 31 a PendingIntent must declare mutability; FLAG_CANCEL_CURRENT
                // replaces any earlier one with request code 0.
                if (Build.VERSION.SDK_INT >= 31){
                    PendingIntent.getActivity(AppInit.context, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
                }else{
                    PendingIntent.getActivity(AppInit.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                }
            }else{
                null
            }
        // 创建一条通知
        val notification: Notification = NotificationCompat.Builder(AppInit.context, "play_music")
            .setContentTitle(getString(R.string.app_text2000)) // 通知的标题
            .setContentText(getString(R.string.app_text2001)) // 通知的内容
            .setSmallIcon(R.mipmap.app_logo) // 通知的小图标
            .setWhen(System.currentTimeMillis()) // 通知的时间
            .setAutoCancel(false) // 用户点击通知后不自动取消
            .setSilent(true) // 禁止播放通知声音
            .setContentIntent(pendingIntent) // 点击通知后的动作
            .build()
        // 启动这个前台服务，并且显示通知
        startForeground(110, notification)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止前台服务和通知
        stopForeground(true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
