/*
 * Drives the login screen end to end. Users, products and devices are seeded into the cloud state,
 * credentials are typed, the user clause is accepted, and the test checks where the app goes next.
 * The success path expects the home screen to list the seeded device with its product's type, and
 * the app's token to map to the user. The failure path expects toasts, no issued token and no
 * started page. The last test shows that a token unknown to the server sends the user back to
 * login.
 */
package com.mivirix.app.account

import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.shows
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.type
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.str
import com.mivirix.app.account.Screens.toast
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.verify.LoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging in on the login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun setUp() { AppHarness.startStandIns() }
    @After fun tearDown() = AppHarness.stopStandIns()

    @Test
    fun emailLoginOpensHomeWithTheUsersDevicesAndTheirTypes() {
        val uid = state.addUser("ann@example.com", "secret1", "Ann")
        state.addProduct("pid002", "Wi-Fi Lamp", "01", typeCode = "Light")
        state.addDevice(uid, "wifi00000001", "pid002", name = "Desk lamp")
        open(LoginFragment())
        type(R.id.login_email, "ann@example.com")
        type(R.id.login_pwd, "secret1")
        click(R.id.login_login_btn)
        // The user clause dialog shows after the login button, and the tests click its agree
        // button before they expect any result.
        click(R.id.user_clause_agree)
        val home = follow()
        assertTrue(home is MainActivity)
        shows("Desk lamp")
        Screens.until { "Light" in AppHarness.visibleTexts() } // the row's type line, from the device models
        // state.tokens maps issued tokens to uids, so this checks that the token the app keeps is
        // the one the cloud issued to Ann.
        assertEquals(uid, state.tokens[com.mivirix.app.AppParams.token])
    }

    @Test
    fun wrongPasswordShowsServerErrorAndEmptyFieldsSendNothing() {
        state.addUser("ann@example.com", "secret1")
        val login = open(LoginFragment())
        type(R.id.login_email, "ann@example.com")
        // With the password field left empty, the login click yields the app_text323 toast.
        click(R.id.login_login_btn)
        assertEquals(str(R.string.app_text323), toast())
        // An entry that is neither a known email nor a phone gets a different toast and no user
        // clause dialog, since "Agree" never shows.
        type(R.id.login_email, "not-an-account")
        type(R.id.login_pwd, "secret1")
        // Idling the main looper for a second lets pending main-thread work from the earlier click
        // finish before the next click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(R.id.login_login_btn)
        assertTrue(toast() != str(R.string.app_text323))
        assertTrue("Agree" !in AppHarness.visibleTexts())

        type(R.id.login_email, "ann@example.com")
        type(R.id.login_pwd, "wrongpw1")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(R.id.login_login_btn)
        click(R.id.user_clause_agree)
        Screens.until { toast() == "wrong account or password" }
        // A wrong password leaves no issued token, no started activity and the login page still
        // open.
        assertTrue(state.tokens.isEmpty())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun tokenTheServerRejectsSendsTheUserToLogin() {
        Screens.loggedIn()
        // Clearing the server's tokens makes the stored token unknown to it, so MainActivity's
        // first call is rejected and the app falls back to LoginFragment.
        state.tokens.clear()
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shown(follow()) is LoginFragment)
        Screens.until { toast() == "token invalid, please log in again" }
    }
}
