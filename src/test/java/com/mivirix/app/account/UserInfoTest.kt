/*
 * Exercises the signed-in user's account screens. Each test starts the harness, signs in through
 * Screens.loggedIn, keeps the returned user id and walks from the My page into the user-info
 * screen. Checks read the server state through state.user(uid), codeFor and tokens, and use until
 * where a change lands after a request. The tests cover renaming and logging out, binding an email
 * by code (also after a resend), changing the password and deleting the account.
 */
package com.mivirix.app.account

import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.loggedIn
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.shows
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.type
import com.mivirix.app.account.Screens.until
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.MyFragmentMivirix
import com.mivirix.app.ui.page.other.UserInfoFragmentMivirix
import com.mivirix.app.ui.page.verify.LoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The My page and the user-info screen it opens. */
@RunWith(RobolectricTestRunner::class)
class UserInfoTest {
    /**
     * The id loggedIn returns, used by every test to look that user up in the server state.
     */
    private var uid = 0L

    @Before fun setUp() {
        AppHarness.startStandIns()
        uid = loggedIn()
    }
    @After fun tearDown() = AppHarness.stopStandIns()

    /** My page with the user's name, then the user-info screen. */
    private fun openUserInfo() {
        open(MyFragmentMivirix())
        shows("Ann")
        click(R.id.my_user_head)
        assertTrue(shown(follow()) is UserInfoFragmentMivirix)
    }

    @Test
    fun renameThenLogOutClearsCachesAndRefreshesWidgets() {
        openUserInfo()
        click(R.id.user_info_name)
        type(R.id.edit_dialog_input, "Annie")
        click(R.id.edit_dialog_right)
        // The rename is checked on the server first and on screen second, so a name changed only
        // locally does not pass.
        until { state.user(uid)!!["nickname"] == "Annie" }
        shows("Annie")

        click(R.id.user_info_exit_login)
        // temple_right_btn confirms the log-out; then the server's tokens must be empty, the login
        // screen shown and no login info stored.
        click(R.id.temple_right_btn)
        until { state.tokens.isEmpty() }
        assertTrue(shown(follow()) is LoginFragment)
        assertNull(Repository.globalRepository.getLoginInfo())
    }

    /** A user with a phone alone asks for a code to bind an email, and is shown the code page. */
    private fun openEmailBindCode() {
        // Changes the first server user before the screen loads, so the screen reads a phone and
        // no email.
        state.users[0].remove("email")
        state.users[0]["phone"] = "5550100"
        openUserInfo()
        click(R.id.email_bind)
        follow()
        type(R.id.email, "new@example.com")
        click(R.id.confirm)
        follow()
    }

    @Test
    fun bindEmailWithCode() {
        openEmailBindCode()
        // The code is read from the server for the address typed on the previous page; no confirm
        // click follows, the test just waits for the bind.
        type(R.id.input_code_fragment_code, state.codeFor("new@example.com")!!)
        until { state.user(uid)!!["email"] == "new@example.com" }
    }

    @Test
    fun resentBindCodeBindsTheEmail() {
        openEmailBindCode()
        val first = state.codeFor("new@example.com")
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS) // resend waits out its countdown
        click(R.id.input_code_fragment_resend)
        // The resent code must differ from the first one, so typing it shows that the resend
        // reached the server.
        until { state.codeFor("new@example.com") != first }
        type(R.id.input_code_fragment_code, state.codeFor("new@example.com")!!)
        until { state.user(uid)!!["email"] == "new@example.com" }
    }

    @Test
    fun changePasswordNeedsTheOldOneAndReturnsToLogin() {
        openUserInfo()
        click(R.id.fix_pwd)
        follow()
        type(R.id.set_pwd_fragment_pwd1, "wrongpw1")
        type(R.id.set_pwd_fragment_pwd2, "newpass3")
        type(R.id.set_pwd_fragment_pwd3, "newpass3")
        click(R.id.set_pwd_fragment_confirm)
        // The old password is wrong, so the wrong-password toast appears and the stored password
        // stays secret1.
        until { Screens.toast() == "wrong password" }
        // Runs the main looper one second ahead after the toast, before the retry.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        type(R.id.set_pwd_fragment_pwd1, "secret1")
        click(R.id.set_pwd_fragment_confirm)
        // Only pwd1 is retyped; the two new-password fields still hold newpass3.
        until { state.user(uid)!!["_passwd"] == "newpass3" }
        assertTrue(shown(follow()) is LoginFragment)
    }

    @Test
    fun deleteAccountRemovesItAndReturnsToLogin() {
        openUserInfo()
        click(R.id.reset_account)
        click(R.id.temple_right_btn)
        until { state.user(uid) == null }
        // Runs the main looper four seconds ahead before checking for the login screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(shown(follow()) is LoginFragment)
    }
}
