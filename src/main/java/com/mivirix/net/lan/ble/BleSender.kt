package com.mivirix.net.lan.ble

import com.mivirix.net.lan.ble.message.abs.BaseBleMessage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * Sends BLE messages one at a time, in order: each message holds the sender (and so the link) until
 * it returns from onHandlerMessage; a lock message returns once its device has answered.
 */
class BleSender : Thread("BleSender") {
    private val queue = LinkedBlockingQueue<BaseBleMessage>()
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    init {
        isDaemon = true
    }

    fun sendMessage(message: BaseBleMessage) {
        queue.offer(message)
    }

    /** Drops the messages not yet sent. */
    fun clearAllMessage() = queue.clear()

    override fun run() {
        while (true) {
            val message = queue.take()
            lock.lock()
            try {
                message.onHandlerMessage(lock, condition)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                lock.unlock()
                message.onDestory()
            }
        }
    }
}
