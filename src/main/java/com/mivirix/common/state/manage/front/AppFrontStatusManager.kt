/*
 * Tracks whether the app is in the foreground by counting started activities, once init registers
 * it for Application lifecycle callbacks. A count change from 0 to 1 in onActivityStarted marks a
 * move to the front, and a change from 1 to 0 in onActivityStopped marks a move to the back. Each
 * change sets isFront, logs to CrashUtils and calls every listener with true or false.
 */
package com.mivirix.common.state.manage.front

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.state.manage.BaseManager
import com.mivirix.common.utils.CrashUtils
import java.util.Stack
import java.util.concurrent.atomic.AtomicInteger

/**
 * <p>APP前后台状态管理</p>
 */
object AppFrontStatusManager : BaseManager<(Boolean) -> Unit>(), Application.ActivityLifecycleCallbacks {
    val activityStack = Stack<Activity>()

    var APP_FRONT_TAG = "AppFrontStatusManage"

    //程序前后台转换标记
    private val atomicInteger: AtomicInteger by lazy { AtomicInteger(0) }

    //当前是否是前台
    var isFront: Boolean = true
        /**
         * Starts as true, before any activity has started.
         */
        private set

    override fun onActivityPaused(activity: Activity) {
        //记录切换时间
        CrashUtils.put(
            "${System.currentTimeMillis()}->" +
                    "${activity::class.java.name}", "onActivityPaused"
        )
    }

    fun init() {
        CommonInitImpl.app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: the first start sees 0, notifies true and raises the count to 1, while a second
        // start only raises it to 2.
        if (atomicInteger.get() == 0) {//程序切换到前台
            isFront = true
            CrashUtils.put("${System.currentTimeMillis()}->", "app切换到前台")

            mListener.toList().forEach {
                it(true)
            }
        }

        atomicInteger.getAndIncrement()

        CrashUtils.put(
            "${System.currentTimeMillis()}->" +
                    "${activity.javaClass.name}", "onActivityStarted"
        )

    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        // Checked before the decrement, so only the stop that takes the count from 1 to 0 notifies
        // false.
        if (atomicInteger.get() == 1) { //程序切换到后台
            isFront = false
            CrashUtils.put("${System.currentTimeMillis()}->", "app切换到后台")

            mListener.toList().forEach {
                it(false)
            }
        }
        atomicInteger.getAndDecrement()
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityStack.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // activityStack holds created, not yet destroyed activities, with the newest on top.
        activityStack.push(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    fun addListener(lifecycle: Lifecycle? = null, listener: (Boolean) -> Unit) {
        addListener(listener)
        lifecycle?.apply {
            // Removes the listener when the given Lifecycle reaches ON_DESTROY, so it is not
            // called after its owner is gone.
            addObserver(LifecycleEventObserver { source, event ->
                if (Lifecycle.Event.ON_DESTROY == event) {
                    rmListener(listener)
                }
            })
        }
    }
}
