package com.mivirix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.lib.utils.crash.CrashActivity
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.verify.LoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts from its launcher: consent on a first start, the home list with a stored login. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Before
    fun setUp() {
        AppHarness.startStandIns()
    }

    @After
    fun tearDown() {
        Repository.clearAllMMKV() // the next test starts logged out
        AppHarness.stopStandIns()
    }

    /**
     * nextStartedActivity removes the intent it returns, and gives null when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun firstStartShowsConsentAndAgreeOpensLogin() {
        val startUp = Robolectric.buildActivity(StartUpActivity::class.java, launch).setup().get()
        // Runs for the full second so that delayed work on the main looper can run before the
        // screen is read.
        AppHarness.waitFor(1000) { false }
        assertTrue(AppHarness.visibleTexts().contains(startUp.getString(R.string.app_text4027)))

        // find searches the newest window first, so a button in a dialog above the page is found;
        // !! fails the test when the button is not shown.
        AppHarness.find<android.view.View>(R.id.user_clause_agree)!!.performClick()
        AppHarness.waitFor(1000) { false }
        assertTrue(startUp.isFinishing)
        val next = nextStarted()!!
        assertEquals(JumpActivity::class.java.name, next.component?.className)
        val jump = Robolectric.buildActivity(JumpActivity::class.java, next).setup().get()
        assertTrue(jump.supportFragmentManager.findFragmentById(R.id.fragment_con) is LoginFragment)
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val startUp = Robolectric.buildActivity(StartUpActivity::class.java, launch).setup().get()
        AppHarness.waitFor(1000) { false }
        AppHarness.find<android.view.View>(R.id.user_clause_disagree)!!.performClick()
        // No looper run: the page must be finishing right after the click.
        assertTrue(startUp.isFinishing)
        assertEquals(null, nextStarted())
    }

    @Test
    fun storedLoginOpensHomeWithTheServersDevices() {
        val state = AppHarness.cloud.state
        val uid = state.addUser("ann@example.com", "secret1", "Ann")
        state.addProduct("pid002", "Wi-Fi Lamp", "01")
        state.addDevice(uid, "wifi00000001", "pid002", name = "Desk lamp")
        val token = state.tokenFor(uid)
        Repository.globalRepository.setLoginInfo(LoginPo().apply { this.uid = uid; this.token = token })
        AppParams.token = token

        Robolectric.buildActivity(StartUpActivity::class.java, launch).setup()
        val next = nextStarted()!!
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main: Activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(AppHarness.waitFor { AppHarness.visibleTexts().contains("Desk lamp") })
        assertTrue(!main.isFinishing)
    }

    @Test
    fun launcherShortcutAddDeviceOpensTheAddDevicePage() {
        val state = AppHarness.cloud.state
        val uid = state.addUser("ann@example.com", "secret1", "Ann")
        val token = state.tokenFor(uid)
        Repository.globalRepository.setLoginInfo(LoginPo().apply { this.uid = uid; this.token = token })
        AppParams.token = token

        val startUp = Robolectric.buildActivity(StartUpActivity::class.java, launch).setup().get()
        // Drops the intent of this first start so that the next call returns the one the shortcut
        // causes.
        nextStarted()
        val shortcuts = startUp.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        assertEquals(listOf("Scan", "Add device"), shortcuts.map { it.shortLabel.toString() })
        // The Add device shortcut restarts StartUpActivity, which is expected to go through
        // MainActivity to the page holding AddDeviceFragment.
        Robolectric.buildActivity(StartUpActivity::class.java, shortcuts[1].intent).setup()
        val main = nextStarted()!!
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        val jump = Robolectric.buildActivity(JumpActivity::class.java, nextStarted()).setup().get()
        assertTrue(jump.supportFragmentManager.findFragmentById(R.id.fragment_con) is AddDeviceFragment)
    }

    @Test
    fun uncaughtExceptionOpensTheCrashScreenWithItsStackTrace() {
        // join waits until the worker's uncaught-exception handling, which starts the crash
        // screen, has finished.
        Thread({ error("boom") }, "worker").apply { start(); join() }
        val next = nextStarted()!!
        assertEquals(CrashActivity::class.java.name, next.component?.className)
        val text = Robolectric.buildActivity(CrashActivity::class.java, next).setup().get().findViewById<TextView>(R.id.exp).text.toString()
        // The screen text is the failure message. It must begin with the thread name and the
        // exception, and include a frame of this test class.
        assertTrue(text, text.startsWith("threadName:worker\njava.lang.IllegalStateException:boom") && "StartUpTest" in text)
    }
}
