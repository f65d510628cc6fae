package com.mivirix.app

import android.content.Intent
import com.mivirix.app.ui.page.StartUpActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. Starts the stand-ins on loopback, opens the app from its
 * launcher activity as Android does, and prints the texts of the screen it shows.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AppHarness.startStandIns()
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            Robolectric.buildActivity(StartUpActivity::class.java, launch).setup()
            AppHarness.waitFor(3000) { false }
            println("==== screen ====")
            AppHarness.visibleTexts().forEach { println(it) }
            println("================")
        } finally {
            AppHarness.stopStandIns()
        }
    }
}
