/*
 * Wraps Android logging and toasts so that each message is tagged with the thread, class, method,
 * file and line of the code that called it. Every output method checks isDebug first; since
 * isDebug is a constant false, all of them return at once and isTest can never be changed from
 * false. Toasts need init to have set mContext before they run.
 */
package com.mivirix.common.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object Lg {
    val isDebug: Boolean = false
    private const val APP_TAG = "SmartHomeTag"

    /**
     * Read inside the coroutine launched by toast, so an unset value fails there, on the main
     * thread.
     */
    lateinit var mContext: Context
    var isTest: Boolean = false
        set(value) {
            // Stores the value only when isDebug is true; otherwise the assignment is dropped.
            if (isDebug) field = value
        }
    val TAG_INIT: String = "[init]-->"
    val TAG_HTTP: String = "[http]-->"

    fun init(context: Context) {
        mContext = context
    }

    /**
     * Walks the current stack and takes the first frame that is not native and not in Thread or
     * Lg, which skips the stack-trace machinery and this object so the caller's frame is reported;
     * "" if none qualifies.
     */
    private fun getFunctionName(): String {
        val sts = Thread.currentThread().stackTrace
        if (sts != null) {
            sts.forEach {
                if (!it.isNativeMethod
                        && it.className != Thread::class.java.name
                        && it.className != Lg::class.java.name) {
                    // Example: "[ Thread:main, at com.x.Foo.bar(Foo.kt:42) ]".
                    return "[ Thread:${Thread.currentThread().name}, at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber}) ]"
                }
            }
        }
        return ""
    }

    fun toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
        if (!isDebug) {
            return
        }
        // Posted to the main dispatcher so callers on any thread may use it; the job is not tied
        // to any lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(mContext, msg, length).show()
        }
    }

    /**
     * trimIndent strips the shared indent and the blank first and last lines, leaving two lines:
     * caller location plus "-->SmartHomeTag-->", then the message.
     */
    private fun getMsgFormat(msg: String): String = """
                ${getFunctionName()}-->$APP_TAG-->
                $msg
                """.trimIndent()

    fun printCurrentFunction() {
        if (!isDebug) {
            return
        }
        Log.d(APP_TAG, getFunctionName())
    }

    fun d(tag: String?, msg: String) {
        if (!isDebug) {
            return
        }
        Log.d(tag, getMsgFormat(msg))
    }

    fun d(msg: String) {
        if (!isDebug) {
            return
        }
        Log.d(APP_TAG, getMsgFormat(msg))
    }

    fun e(tag: String?, msg: String) {
        if (!isDebug) {
            return
        }
        Log.e(tag, getMsgFormat(msg))
    }

    fun e(msg: String) {
        if (!isDebug) {
            return
        }
        Log.e(APP_TAG, getMsgFormat(msg))
    }

    fun v(tag: String?, msg: String) {
        if (!isDebug) {
            return
        }
        Log.v(tag, getMsgFormat(msg))
    }

    fun v(msg: String) {
        if (!isDebug) {
            return
        }
        Log.v(APP_TAG, getMsgFormat(msg))
    }

    fun i(tag: String?, msg: String) {
        if (!isDebug) {
            return
        }
        Log.i(tag, getMsgFormat(msg))
    }

    fun i(msg: String) {
        if (!isDebug) {
            return
        }
        Log.i(APP_TAG, getMsgFormat(msg))
    }

    fun w(tag: String?, msg: String) {
        if (!isDebug) {
            return
        }
        Log.w(tag, getMsgFormat(msg))
    }

    fun w(msg: String) {
        if (!isDebug) {
            return
        }
        Log.w(APP_TAG, getMsgFormat(msg))
    }

    @Throws(IOException::class)
    fun write(path: String?, content: String?) {
    }
}
