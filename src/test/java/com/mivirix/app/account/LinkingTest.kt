/*
 * Checks two account-linking flows against the cloud state that Screens exposes. The first is an
 * Amazon redirect that carries a code. The second is a Google Assistant request started through
 * StartUpActivity's "jump_type" extra. Each test logs a user in, drives the pages with Screens'
 * open, follow and click, and then checks the result on screen and in that user's cloud record.
 */
package com.mivirix.app.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.loggedIn
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.until
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonAuthFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonBindSuccessFragment
import com.mivirix.app.ui.page.thirdverify.google.AuthLoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alexa and Google Assistant account linking. */
@RunWith(RobolectricTestRunner::class)
class LinkingTest {
    private var uid = 0L

    @Before fun setUp() {
        AppHarness.startStandIns()
        // loggedIn stores a login for a new user and clears kept view models, so each test starts
        // signed in; uid lets assertions read that user's record.
        uid = loggedIn()
    }
    @After fun tearDown() = AppHarness.stopStandIns()

    @Test
    fun alexaRedirectWithCodeLinksTheSkill() {
        // as the in-app browser hands over Login with Amazon's redirect
        open(AmazonAuthFragment(Intent().setData(Uri.parse("exampleapp://redirect.example?code=amz1"))))
        // Linking finishes asynchronously, so until polls the user record for up to ten seconds
        // before the success page is checked.
        until { state.user(uid)!!["link_alexa"] == true }
        assertTrue(shown(follow()) is AmazonBindSuccessFragment)
    }

    @Test
    fun googleAssistantAsksAndGetsAnAuthCode() {
        Robolectric.buildActivity(StartUpActivity::class.java, Intent().putExtra("jump_type", "google")).setup()
        val page = follow()!!
        assertTrue(shown(page) is AuthLoginFragment)
        click(R.id.third_link_btn)
        // The auth page finishes itself once the code is issued, and its result code and intent
        // are checked only after that.
        until { page.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(shadowOf(page).resultIntent.getStringExtra("AUTHORIZATION_CODE")!!.isNotEmpty())
        assertTrue(state.user(uid)!!.getJSONArray("linked_oauth_client").isNotEmpty())
    }
}
