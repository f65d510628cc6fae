/*
 * Starts and stops device vibration through one Vibrator instance that is looked up once and then
 * reused. Each public method fetches it through getVibrator and does nothing if none is available.
 */
package com.mivirix.common.utils

import android.content.Context
import android.os.Vibrator

import com.mivirix.common.init.CommonInitImpl

object VibrateUtils {
    /**
     * Filled from whichever context reaches getVibrator first; later context arguments are
     * ignored.
     */
    private var vibrator: Vibrator? = null

    /**
     * @param milliseconds 震动时间
     * @param context
     */
    fun vibrate(milliseconds: Long, context: Context = CommonInitImpl.context!!) {
        val vibrator = getVibrator(context) ?: return
        vibrator.vibrate(milliseconds)
    }

    /**
     * @param pattern 数组
     * 第一个值：开始震动时间
     * 第二个值：震动持续时间
     * @param repeat 重复震动的首位的index，如果-1代表不重复震动
     * @param context
     */
    fun vibrate(pattern: LongArray, repeat: Int, context: Context = CommonInitImpl.context!!) {
        val vibrator = getVibrator(context) ?: return
        vibrator.vibrate(pattern, repeat)
    }

    /**
     * 停止震动
     */
    fun cancel(context: Context = CommonInitImpl.context!!) {
        val vibrator = getVibrator(context) ?: return
        vibrator.cancel()
    }

    private fun getVibrator(context: Context = CommonInitImpl.context!!): Vibrator? {
        // Looked up only while the cache is empty, so one system-service call serves all later
        // calls.
        if (vibrator == null) vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        return vibrator
    }
}
