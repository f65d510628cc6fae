/*
 * Runs one background daemon thread that, every HANDLE_INTERVAL milliseconds, calls
 * onAppDeamonCheck on each registered IChecker whose isHandleChecker returns true. Registering and
 * removing lock the checkers list. An exception from a checker goes to that checker's own
 * onCheckException, so the remaining checkers in the round still run.
 */
package com.mivirix.common.deamon

import java.util.LinkedList

/**
 * <p>APP守护线程</p>
 */
object AppDeamon : Thread() {
    init {
        name = "AppDeamon"
        this.isDaemon = true
    }

    var APP_DEAMON_TAG = "AppDeamonThread"

    //默认检测间隔时间(单位毫秒)
    var APP_DEAMON_DEFAULT_TIME = 1000L * 10

    //轮询时间
    var HANDLE_INTERVAL = APP_DEAMON_DEFAULT_TIME
        set(value) {
            // Negative values are clamped to 0 because sleep rejects negatives. The value is read
            // again on every round, so a change applies after the current sleep.
            field = if (value < 0) 0 else value
        }

    //checker容器
    private val checkers = LinkedList<IChecker>()

    /**
     * <p>注册执行者</p>
     *
     * @param IChecker
     */
    fun registerChecker(IChecker: IChecker) {
        synchronized(checkers) { checkers.add(IChecker) }
    }

    fun unRegisterChecker(IChecker: IChecker) {
        synchronized(checkers) { checkers.remove(IChecker) }
    }

    override fun run() {
        super.run()
        val currentThread = currentThread()
        // An interrupt during sleep throws out of run and ends the thread, while this check
        // catches an interrupt set while checkers run.
        while (!currentThread.isInterrupted) {
            try {
                // Each round runs over a snapshot of checkers, so changes made during it apply from
                // the next round.
                for (item in synchronized(checkers) { checkers.toList() }) {
                    try {
                        if (item.isHandleChecker()) {
                            //----------------执行任务检测---------开始
                            item.onAppDeamonCheck()
                            //----------------执行任务检测---------结束
                        }
                    } catch (e: Exception) {
                        item.onCheckException(e)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //轮询时间间隔
            sleep(HANDLE_INTERVAL)
        }
    }

}
