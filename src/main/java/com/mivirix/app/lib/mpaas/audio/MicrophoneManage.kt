/*
 * Holds the MicrophoneService binder and forwards recording and listener calls to it, and each
 * call does nothing while binder is null, so the binder must be set first. The init block runs on
 * first use of the object. It registers a listener that starts KeepAliveService when the app moves
 * to the background while audio is being collected, and stops the service when the app returns to
 * the foreground.
 */
package com.mivirix.app.lib.mpaas.audio

import android.content.Intent
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.service.KeepAliveService
import com.mivirix.app.lib.service.MicrophoneService
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.utils.ActivityUtils

object MicrophoneManage {

    var binder: MicrophoneService.MicrophoneBinder? = null

    init {
        // 前后台切换时启停保活服务
        AppFrontStatusManager.addListener {
            if (binder == null) return@addListener
            val intent = Intent()
            try {
                if (binder!!.isCollectAudio() && !it) {
                    intent.setClass(ActivityUtils.getTopActivity()!!, KeepAliveService::class.java)
                    AppInit.context.startService(intent)
                } else if (it) {
                    intent.setClass(ActivityUtils.getTopActivity()!!, KeepAliveService::class.java)
                    AppInit.context.stopService(intent)
                }
            } catch (e: Exception) {
                // Any exception here is caught and printed rather than thrown out of the listener,
                // including one from a null top activity hitting the !! calls.
                e.printStackTrace()
            }
        }
    }

    fun startRecordAudio(audioBps: Int = 91) {
        binder?.startRecordAudio(audioBps)
    }

    fun stopRecordAudio() {
        binder?.stopRecordAudio()
    }

    fun listener(listener: (IntArray) -> Unit) {
        binder?.listener(listener)
    }

    /**
     * 监听分贝
     */
    fun listenerDecibels(listener: (Int) -> Unit) {
        binder?.listenerDecibels(listener)
    }

    /**
     * 监听分贝
     */
    fun listenerDecibelsDevice(listener: (Int) -> Unit) {
        binder?.listenerDecibelsDevice(listener)
    }

}
