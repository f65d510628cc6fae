package com.mivirix.app

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Surefire's listener for every test JVM: before any test, the JVM's default handler becomes one that rethrows. The
 * app's CrashHandler, registered at each start, opens the crash screen and hands the exception on to it, which ends
 * the handling there instead of the crash handler ending the test JVM (as it ends the app's process).
 */
class HandOnUncaughtExceptions : RunListener() {
    override fun testRunStarted(description: Description?) = Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
}
