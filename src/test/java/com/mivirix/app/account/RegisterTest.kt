/*
 * Runs the three login-screen paths that make or recover an account: registering with a code,
 * resetting a forgotten password, and logging in as a guest. Codes come from the cloud state
 * through codeFor, and results are confirmed in state.users before the next page is checked.
 * enterCode asserts that the expected code page shows before it types the code, so a wrong page
 * fails at that point.
 */
package com.mivirix.app.account

import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.text
import com.mivirix.app.account.Screens.type
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.verify.ForgetInputCodeFragment
import com.mivirix.app.ui.page.verify.LoginFragment
import com.mivirix.app.ui.page.verify.RegisterInputCodeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New accounts, forgotten passwords and the guest login, from the login screen. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Before fun setUp() { AppHarness.startStandIns() }
    @After fun tearDown() = AppHarness.stopStandIns()

    /** Types the code the server sent to [account] on the code screen that shows. */
    private fun enterCode(account: String, screen: Class<*>) {
        assertTrue(screen.isInstance(shown(follow())))
        // The code page moves on once the code is typed, and callers then follow to the next page.
        type(R.id.input_code_fragment_code, state.codeFor(account)!!)
    }

    @Test
    fun registerSendsCodeSetsPasswordAndReturnsToLogin() {
        open(LoginFragment())
        click(R.id.to_register_btn)
        follow()
        type(R.id.register_email, "bob@example.com")
        click(R.id.register_btn)
        enterCode("bob@example.com", RegisterInputCodeFragment::class.java)
        follow()
        type(R.id.set_pwd_fragment_pwd, "newpass1")
        click(R.id.set_pwd_fragment_confirm)
        click(R.id.user_clause_agree)
        // Any user record with the email and the stored password counts as the new account.
        Screens.until { state.users.any { it["email"] == "bob@example.com" && it["_passwd"] == "newpass1" } }
        assertTrue(shown(follow()) is LoginFragment)
        // After registering, the login page opens with the new email already filled in.
        assertEquals("bob@example.com", text(R.id.login_email))
    }

    @Test
    fun forgottenPasswordIsResetAndLogsIn() {
        state.addUser("ann@example.com", "oldpass1")
        open(LoginFragment())
        type(R.id.login_email, "ann@example.com")
        // The email typed on login carries over, so the get-code button is clicked without typing
        // it again.
        click(R.id.login_forget_pwd)
        follow()
        click(R.id.forget_pwd_fragment_get_code)
        enterCode("ann@example.com", ForgetInputCodeFragment::class.java)
        follow()
        type(R.id.set_pwd_fragment_pwd, "newpass2")
        click(R.id.set_pwd_fragment_confirm)
        // users[0] is Ann, the only user this test adds.
        Screens.until { state.users[0]["_passwd"] == "newpass2" }
        assertTrue(shown(follow()) is LoginFragment)
        type(R.id.login_email, "ann@example.com")
        type(R.id.login_pwd, "newpass2")
        click(R.id.login_login_btn)
        click(R.id.user_clause_agree)
        // follow is retried for up to five seconds, since the user clause comes before the home
        // page starts.
        Screens.until(5000) { follow() is MainActivity }
    }

    @Test
    fun guestLoginOpensHomeAsVisitor() {
        open(LoginFragment())
        click(R.id.tv_tourist)
        click(R.id.rb_continue_experience)
        click(R.id.user_clause_agree)
        Screens.until { follow() is MainActivity }
        // single fails unless exactly one user exists, so the guest login must create one record,
        // flagged "visit".
        assertEquals(true, state.users.single()["visit"])
    }
}
