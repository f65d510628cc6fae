/*
 * Catches exceptions that no thread handled and shows them in CrashActivity. register builds an
 * instance, which saves the handler installed before it, and then sets that instance as the
 * default for the process. On a crash it starts CrashActivity in a new task with the throwable and
 * thread name as extras. It may then pass the crash to the saved handler, and finally ends the
 * process.
 */
package com.mivirix.app.lib.utils.crash

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import com.mivirix.app.init.AppInit

/**
 * 文件功能: 全局异常捕获
 */
@SuppressLint("StaticFieldLeak")
class CrashHandler private constructor(private val mApplication: Application) :
    Thread.UncaughtExceptionHandler {

    /**
     * 获取系统默认的UncaughtException处理器。
     */
    private val mNextHandler: Thread.UncaughtExceptionHandler?

    init {
        // This runs in the constructor, before register installs the instance, so it saves the
        // handler that was installed before.
        mNextHandler = Thread.getDefaultUncaughtExceptionHandler()
    }

    companion object {

        fun register(application: Application) {
            val crashHandler = CrashHandler(application)
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        }

    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start is made from a context that is not an
        // Activity. If AppInit.context is null, the safe call skips the start.
        val intent = Intent(AppInit.context, CrashActivity::class.java)
        intent.putExtra("throwable_error", throwable)
        intent.putExtra("thread_error", thread.name)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInit.context?.startActivity(intent)
        mNextHandler?.let {
            val name = it.javaClass.name
            // A saved handler whose class is under com.android.internal.os is not called, so in
            // that case control goes straight to the kill below.
            if (!name.startsWith("com.android.internal.os")) {
                it.uncaughtException(thread, throwable)
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(10)

    }
}
