/*
 * Walks the "me" tab of MainActivity1 and the pages it opens. These cover user info with time zone
 * and password change, the auth code and its copy, update checks from about, settings switches and
 * cache clearing, network diagnosis, and third-party services. openMe builds MainActivity1 after
 * setUp's login, picks the third bottom-navigation entry and waits for the nickname, so every test
 * starts from the same place. Results are confirmed in the cloud's user record, in Repository's
 * stored settings, or on screen. follow is called after each click that starts a page, since each
 * page runs in its own activity.
 */
package com.mivirix.app.account

import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.clickText
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.loggedIn
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.shows
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.str
import com.mivirix.app.account.Screens.type
import com.mivirix.app.account.Screens.until
import com.mivirix.app.account.Screens.view
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.getLoginInfo
import com.mivirix.app.lib.repository.isBgDiscovery
import com.mivirix.app.lib.repository.isShock
import com.mivirix.app.ui.page.main.MainActivity1
import com.mivirix.app.ui.page.other.AccountSecuityFragment
import com.mivirix.app.ui.page.other.NetworkMonitoringFragment
import com.mivirix.app.ui.page.other.TimeZoneFragment
import com.mivirix.app.ui.page.other.UserInfoFragment
import com.mivirix.app.ui.page.thirdverify.amazon.custom.AmazonLoginFragment
import com.mivirix.app.ui.page.verify.LoginFragment
import com.mivirix.app.ui.page.verify.ResetPwdFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** MainActivity1's "me" tab (MyFragment) and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class MainTreeTest {
    private var uid = 0L

    @Before fun setUp() {
        AppHarness.startStandIns()
        uid = loggedIn()
    }
    @After fun tearDown() = AppHarness.stopStandIns()

    private fun openMe() {
        Robolectric.buildActivity(MainActivity1::class.java).setup()
        // Child index 2 of main_nav is taken as the "me" tab; shows("Ann") then confirms it loaded
        // for the user loggedIn made with its default nickname.
        view<ViewGroup>(R.id.main_nav)!!.getChildAt(2).performClick()
        shows("Ann")
    }

    @Test
    fun userInfoSetsTimeZoneAndResetsPasswordThroughAccountSecurity() {
        openMe()
        click(R.id.my_head_con)
        assertTrue(shown(follow()) is UserInfoFragment)
        click(R.id.user_info_timezone)
        assertTrue(shown(follow()) is TimeZoneFragment)
        type(R.id.country_search, "Berlin")
        // until waits for the filtered list to show the zone before it is clicked.
        until { AppHarness.visibleTexts().contains("Europe/Berlin") }
        clickText("Europe/Berlin")
        click(R.id.head_back)
        // Back on user info, the right header button saves, and the cloud record's "timezone"
        // field is polled until the save arrives.
        click(R.id.temple_right_btn)
        until { state.user(uid)!!["timezone"] == "Europe/Berlin" }

        click(R.id.user_info_account_securty)
        assertTrue(shown(follow()) is AccountSecuityFragment)
        click(R.id.fix_pwd)
        follow()
        // The password change checks the current password first: a wrong one yields the "wrong
        // password" toast and the page stays, so the same field is typed again.
        type(R.id.set_pwd_fragment_pwd, "wrongpw1")
        click(R.id.set_pwd_fragment_confirm)
        until { Screens.toast() == "wrong password" }
        type(R.id.set_pwd_fragment_pwd, "secret1")
        // Idling a second lets the earlier toast and click settle before retrying with the right
        // password.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(R.id.set_pwd_fragment_confirm)
        assertTrue(shown(follow()) is ResetPwdFragment)
        type(R.id.set_pwd_fragment_pwd, "newpass3")
        click(R.id.set_pwd_fragment_confirm)
        // The cloud's "_passwd" field holds the new password; afterwards the app returns to login
        // with the stored login info gone, so the user must sign in again.
        until { state.user(uid)!!["_passwd"] == "newpass3" }
        assertTrue(shown(follow()) is LoginFragment)
        assertNull(Repository.globalRepository.getLoginInfo())
    }

    @Test
    fun userInfoShowsTheAuthCodeAndCopiesIt() {
        openMe()
        click(R.id.my_head_con)
        follow()
        // The page is expected to show exactly the code the cloud holds for this user, and the
        // clipboard must receive the same string.
        val code = state.user(uid)!!.getString("auth_code")
        until { Screens.text(R.id.user_info_code) == code }
        click(R.id.user_info_copy)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aboutChecksForUpdatesAndSettingsKeepTheirSwitches() {
        // With version_code set to 999, the cloud offers a newer version and the app shows its
        // description both at start and from about; setting it to 0 later makes the same check end
        // in the about_fragment_text6 toast.
        state.appVersion.fluentPut("version_code", 999).fluentPut("desc", "Faster lamps")
        openMe()
        shows("Faster lamps") // MainActivity1's own check at start
        // The left button is clicked while the update prompt shows, before the about page is
        // opened.
        click(R.id.temple_left_btn)
        click(R.id.my_about_magichue)
        follow()
        click(R.id.letUsSeeLlt)
        shows("Faster lamps")
        click(R.id.temple_left_btn)
        state.appVersion["version_code"] = 0
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        click(R.id.letUsSeeLlt)
        until { Screens.toast() == str(R.string.about_fragment_text6) }

        // openMe builds a fresh MainActivity1, so the settings part starts again from the me tab.
        openMe()
        click(R.id.my_setting_con)
        follow()
        click(R.id.setting_shock)
        // Whichever way the click turned the switch, its state must match what Repository stored.
        assertEquals(view<Switch>(R.id.setting_shock)!!.isChecked, Repository.globalRepository.isShock())
        click(R.id.setting_discovery_device) // on by default; off asks first
        // The right button confirms the question the discovery switch raised, and only then is
        // background discovery stored as off.
        click(R.id.temple_right_btn)
        assertFalse(Repository.globalRepository.isBgDiscovery())
        // Clearing the cache also needs a confirm, after which the size label must read "0kb".
        click(R.id.setting_clear_catch)
        click(R.id.temple_right_btn)
        until { Screens.text(R.id.setting_clear_catch_tv) == "0kb" }
    }

    @Test
    fun networkDiagnosisFromSettingsReachesTheApiHost() {
        // Robolectric's ConnectivityManager is given Wi-Fi with internet capability on the active
        // network, so diagnosis finds a working connection.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        openMe()
        click(R.id.my_setting_con)
        follow()
        click(R.id.setting_net_diagnosis)
        assertTrue(shown(follow()) is NetworkMonitoringFragment)
        // The wait is raised to 15 seconds from shows' default of 10 for diagnosis to report a
        // normal connection.
        shows(str(R.string.network_connection_is_normal), 15000)
        // view finds only shown views, so both completion icons must be visible.
        assertTrue(view<View>(R.id.iv_complete) != null && view<View>(R.id.iv_complete_ping) != null)
    }

    @Test
    fun thirdPartyServicesOpenTheAlexaLink() {
        openMe()
        click(R.id.my_third_party_con)
        follow()
        // The Alexa entry is found by its text; clickText clicks the nearest parent with a click
        // listener, or the text view itself.
        clickText(str(R.string.my_fragment_alexa))
        assertTrue(shown(follow()) is AmazonLoginFragment)
    }
}
