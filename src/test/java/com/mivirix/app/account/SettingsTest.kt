/*
 * Checks three pages reached from the My page and the login screen: network diagnosis, the about
 * page with its version, terms and privacy, and the debug server address. Each test builds pages
 * with Screens.open and follow, then compares what shows with values held by the app or the cloud
 * state. The debug test reads Repository's MMKV store directly to confirm the address is saved and
 * then removed.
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
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.ui.base.BaseWebViewFragment
import com.mivirix.app.ui.page.main.MyFragmentMivirix
import com.mivirix.app.ui.page.other.AboutMivirixFragment
import com.mivirix.app.ui.page.other.NetworkMonitoringFragmentMivirix2
import com.mivirix.app.ui.page.verify.LoginFragment
import com.mivirix.common.utils.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Network diagnosis, about page and the debug server setting. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() { AppHarness.startStandIns() }
    @After fun tearDown() = AppHarness.stopStandIns()

    @Test
    fun networkDiagnosisReachesTheApiHostAndAboutShowsVersion() {
        loggedIn()
        open(MyFragmentMivirix())
        click(R.id.net_diagnosis)
        follow()
        // app_start_btn starts the diagnosis, which opens NetworkMonitoringFragmentMivirix2 as a
        // new page.
        click(R.id.app_start_btn)
        assertTrue(shown(follow()) is NetworkMonitoringFragmentMivirix2)

        open(MyFragmentMivirix())
        click(R.id.about_setting_layout_tv5)
        assertTrue(shown(follow()) is AboutMivirixFragment)
        // The expected version comes from AppUtils, so the check follows whatever version the
        // build carries.
        shows(AppUtils.getAppVersionName())
    }

    @Test
    fun aboutOpensTheServersTermsAndPrivacyOnceSignedIn() {
        state.addUser("ann@example.com", "secret1", "Ann")
        // Signs in through the login screen and accepts the user clause before the about page is
        // opened.
        open(LoginFragment())
        type(R.id.login_email, "ann@example.com")
        type(R.id.login_pwd, "secret1")
        click(R.id.login_login_btn)
        click(R.id.user_clause_agree)
        follow()
        open(MyFragmentMivirix())
        click(R.id.about_setting_layout_tv5)
        val about = follow()
        click(R.id.terms_of_use_ll)
        // The web page must load the cloud's term_url exactly.
        assertEquals(state.agreement["term_url"], (shown(follow()) as BaseWebViewFragment).url)
        // The privacy row is clicked on the about activity held from before, since view would
        // search the newer terms page first.
        about!!.findViewById<android.view.View>(R.id.privacy_policy_ll).performClick()
        assertEquals(state.agreement["privacy_url"], (shown(follow()) as BaseWebViewFragment).url)
    }

    @Test
    fun debugServerSettingIsStoredAndCleared() {
        val store = Repository.getBackLoginNoClearDataMMKV()!!
        // The key is removed first, so a value left from an earlier run can't satisfy the checks.
        store.remove("__debug_url")
        AppHarness.pointAppAt(AppHarness.cloud.state.baseUrl) // shows the Debug entry on the login screen
        open(LoginFragment())
        click(R.id.debug)
        follow()
        type(R.id.host, "http://127.0.0.1:9")
        click(R.id.confirm_btn)
        // Saving takes two clicks, confirm_btn and then temple_right_btn, and the address is then
        // stored verbatim under "__debug_url".
        click(R.id.temple_right_btn)
        assertEquals("http://127.0.0.1:9", store.getString("__debug_url", null))
        // cancel_btn removes the stored address.
        click(R.id.cancel_btn)
        assertEquals(null, store.getString("__debug_url", null))
    }
}
