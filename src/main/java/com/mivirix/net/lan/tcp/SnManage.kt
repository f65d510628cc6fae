package com.mivirix.net.lan.tcp

import java.util.concurrent.atomic.AtomicLong

/** Serial numbers of messages: the time in milliseconds, never the same twice. */
object SnManage {
    private val last = AtomicLong()

    fun createSn(): String = last.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }.toString()
}
