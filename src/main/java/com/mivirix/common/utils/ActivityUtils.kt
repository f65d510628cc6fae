package com.mivirix.common.utils

import android.app.Activity
import com.mivirix.common.state.manage.front.AppFrontStatusManager

/**
 * <p>Activity栈操作</p>
 */
object ActivityUtils {

    fun getTopActivity(): Activity? = AppFrontStatusManager.activityStack.lastOrNull()

    /**
     * Finishes the activities above the newest one of [clazz]; that one stays.
     */
    fun finishToActivity(clazz: Class<out Activity>, isLoadAnim: Boolean) {
        val stack = AppFrontStatusManager.activityStack
        if (stack.none { clazz.isInstance(it) }) return
        while (stack.isNotEmpty() && !clazz.isInstance(stack.peek())) {
            finish(stack.pop(), isLoadAnim)
        }
    }

    /**
     * Finishes every activity above the first one on the stack.
     */
    fun finishToLastActivity(isLoadAnim: Boolean) {
        val stack = AppFrontStatusManager.activityStack
        while (stack.size > 1) {
            finish(stack.pop(), isLoadAnim)
        }
    }

    private fun finish(activity: Activity, isLoadAnim: Boolean) {
        activity.finish()
        if (!isLoadAnim) activity.overridePendingTransition(0, 0)
    }
}
