/*
 * Contract for tasks polled by AppDeamon, where isHandleChecker defaults to true and
 * onCheckException ignores errors.
 */
package com.mivirix.common.deamon

import java.io.IOException

/**
 * <p>daemon checker</p>
 */
interface IChecker {
    /**
     * 执行任务
     */
    @Throws(IOException::class)
    fun onAppDeamonCheck()

    /**
     * <p>执行任务异常</p>
     */
    fun onCheckException(e: Exception) {}

    fun isHandleChecker(): Boolean {
        return true
    }
}
