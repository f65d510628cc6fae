/*
 * Checks AppDeamon's checker loop with three registered checkers. One counts the rounds and the
 * test waits for three of them. One throws, and its exceptions are expected to reach its own
 * onCheckException. One answers false to isHandleChecker and is expected never to run.
 */
package com.mivirix.common

import com.mivirix.common.deamon.AppDeamon
import com.mivirix.common.deamon.IChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class AppDeamonTest {

    @Test
    fun checkerLoopRunsEachRoundAndIsolatesFailures() {
        val rounds = CountDownLatch(3)
        val failures = AtomicInteger()
        val skipped = AtomicInteger()
        val failing = object : IChecker {
            override fun onAppDeamonCheck() = throw IllegalStateException("boom")
            override fun onCheckException(e: Exception) { failures.incrementAndGet() }
        }
        val off = object : IChecker {
            override fun onAppDeamonCheck() { skipped.incrementAndGet() }
            override fun isHandleChecker() = false
        }
        val counting = object : IChecker {
            override fun onAppDeamonCheck() = rounds.countDown()
        }
        // A negative interval is expected to read back as 0. The interval of 20 that follows is
        // short enough for three rounds within the 5-second wait.
        AppDeamon.HANDLE_INTERVAL = -5
        assertEquals(0L, AppDeamon.HANDLE_INTERVAL)
        AppDeamon.HANDLE_INTERVAL = 20
        AppDeamon.registerChecker(failing)
        AppDeamon.registerChecker(off)
        AppDeamon.registerChecker(counting)
        AppDeamon.start()
        assertTrue(rounds.await(5, TimeUnit.SECONDS))
        AppDeamon.unRegisterChecker(counting)
        AppDeamon.unRegisterChecker(failing)
        assertTrue(failures.get() >= 2)
        assertEquals(0, skipped.get())
    }
}
