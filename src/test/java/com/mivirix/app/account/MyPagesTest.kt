/*
 * Covers the My page's language, contact, help, avatar, phone and rate jobs, plus login by phone.
 * Tests start either from MyFragmentMivirix opened with Screens.open or from Home.openMain.
 * Results are checked in SpUtil, the app's resource configuration, WebView URLs, the cloud state
 * or started activities. webUrl searches the newest window's views depth first for a WebView's
 * last loaded URL, so the contact and help pages are checked by address rather than by content.
 */
package com.mivirix.app.account

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.oupespower.app.R
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.mivirix.app.AppHarness
import com.mivirix.app.AppParams
import com.mivirix.app.account.Screens.click
import com.mivirix.app.account.Screens.follow
import com.mivirix.app.account.Screens.loggedIn
import com.mivirix.app.account.Screens.open
import com.mivirix.app.account.Screens.shown
import com.mivirix.app.account.Screens.state
import com.mivirix.app.account.Screens.type
import com.mivirix.app.account.Screens.until
import com.mivirix.app.home.Home
import com.mivirix.app.init.AppInit
import com.mivirix.app.lib.utils.language.Fragment_language
import com.mivirix.app.lib.utils.language.SpUtil
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.MyFragmentMivirix
import com.mivirix.app.ui.page.verify.BindSetPwdFragment
import com.mivirix.app.ui.page.verify.ContactUrlFragment
import com.mivirix.app.ui.page.verify.LoginFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** Language, contact, help, avatar and phone jobs of the My page; logging in by phone. */
@RunWith(RobolectricTestRunner::class)
class MyPagesTest {
    @Before fun setUp() { AppHarness.startStandIns() }
    @After fun tearDown() = AppHarness.stopStandIns()

    /**
     * A getter, so each use reads Robolectric's current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A WebView gives its last loaded URL, and a ViewGroup gives the first child result that is
     * not null. Anything else gives null, including a null root when no window is open.
     */
    private fun webUrl(v: View? = AppHarness.windowRoots().lastOrNull()): String? = when (v) {
        is WebView -> shadowOf(v).lastLoadedUrl
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webUrl(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun languageIsSavedAndAppliedAgainAtStart() {
        loggedIn()
        open(MyFragmentMivirix())
        click(R.id.language_picker)
        assertTrue(shown(follow()) is Fragment_language)
        click(R.id.language_de)
        assertTrue(shown(follow()) is MyFragmentMivirix)
        // The picked code is kept under "locale_language" and applied at once, so the resources
        // report German for Germany.
        assertEquals("de", SpUtil.getString("locale_language"))
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])

        // a new start: the system's language, then the app's start-up
        app.resources.updateConfiguration(Configuration(app.resources.configuration).apply { setLocale(Locale.US) }, null)
        AppInit.onCreate(app)
        assertEquals(Locale.GERMANY, app.resources.configuration.locales[0])
    }

    @Test
    fun pagesShowThePickedLanguageAndTheSystemsAgain() {
        loggedIn()
        Home.openMain()
        Home.click(R.id.img_bottem_my)
        follow()
        click(R.id.language_picker)
        follow()
        // Each pair is a language page button and three expected texts: two for the My page the
        // choice returns to, and one for the language page reopened from it. The last button,
        // bt_languages_sys, goes back to the system language, which is English here.
        for ((id, texts) in listOf(R.id.language_de to listOf("Sprache", "Über die App", "Systemsprache verwenden"),
            R.id.language_fr to listOf("Langue", "À propos", "Suivre le système"),
            R.id.bt_languages_sys to listOf("Language", "About", "Follow the system"))) {
            click(id)
            // the "my" page the choice returns to, then the language page opened from it
            val my = AppHarness.texts(shown(follow())!!.requireView())
            click(R.id.language_picker)
            val language = AppHarness.texts(shown(follow())!!.requireView())
            assertTrue("$my", texts[0] in my && texts[1] in my)
            assertTrue("$language", texts[2] in language)
        }
    }

    @Test
    fun contactAndHelpPagesOpenTheCloudsPagesForTheUser() {
        loggedIn()
        open(MyFragmentMivirix())
        click(R.id.about_setting_layout_tv1)
        assertTrue(shown(follow()) is ContactUrlFragment)
        // The contact URL must start at the cloud's base URL and end with the app's current token
        // as its last parameter.
        until { webUrl()?.startsWith("${state.baseUrl}/pages/contact/contact?") == true }
        assertTrue(webUrl()!!.endsWith("token=${AppParams.token}"))

        open(MyFragmentMivirix())
        click(R.id.about_setting_layout_tv2)
        follow()
        // The help page is checked only by its URL prefix under the cloud's base URL.
        until { webUrl()?.startsWith("${state.baseUrl}/dynamic/power/pages/index/index?") == true }
    }

    @Test
    fun pickedImageBecomesTheAvatar() {
        val uid = loggedIn()
        open(MyFragmentMivirix())
        click(R.id.my_user_head)
        follow()
        click(R.id.user_info_headpic)
        // These bytes are written to a temporary file and must reach the cloud unchanged, since
        // state.avatars is compared byte for byte.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(png); deleteOnExit() }
        // what the picker delivers on "done": the chosen image with its cropped copy
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { cutPath = file.path }))
        // The upload is checked first, then the user record's "avatar" field, which must become
        // set.
        until { state.avatars[uid]?.contentEquals(png) == true }
        until { state.user(uid)!!.getString("avatar") != null }
    }

    @Test
    fun phoneLoginAndBindingAPhoneWithANewPassword() {
        // addUser with a null email makes a phone-only account, and its number is typed into the
        // login screen's email field.
        val pat = state.addUser(null, "secret1", "Pat", phone = "5550100")
        open(LoginFragment())
        type(R.id.login_email, "5550100")
        type(R.id.login_pwd, "secret1")
        click(R.id.login_login_btn)
        click(R.id.user_clause_agree)
        assertTrue(follow() is MainActivity)
        assertEquals(pat, state.tokens[AppParams.token])

        // a user with no password yet binds a phone and sets one
        val uid = loggedIn("bob@example.com", "x", "Bob")
        state.user(uid)!!.remove("_passwd")
        open(MyFragmentMivirix())
        click(R.id.my_user_head)
        follow()
        click(R.id.phone_bind)
        follow()
        type(R.id.phone, "5550111")
        click(R.id.confirm)
        follow()
        // codeFor reads the code the cloud issued for this number.
        type(R.id.input_code_fragment_code, state.codeFor("5550111")!!)
        assertTrue(shown(follow()) is BindSetPwdFragment)
        type(R.id.set_pwd_fragment_pwd, "newpass3")
        click(R.id.set_pwd_fragment_confirm)
        // The phone and the new password must both land in Bob's record.
        until { state.user(uid)!!["phone"] == "5550111" && state.user(uid)!!["_passwd"] == "newpass3" }
    }

    /** With no app on the phone to open store pages, "rate" shows the app's rate dialog, and its rate button opens nothing. */
    @Test
    fun rateShowsTheRateDialogWhereNoStoreOpens() {
        loggedIn()
        shadowOf(app).checkActivities(true) // an intent no app handles throws, as on a phone
        open(MyFragmentMivirix())
        click(R.id.about_setting_layout_tv3)
        Screens.shows(Screens.str(R.string.app_text1031))
        click(R.id.feedback_right_btn)
        // No activity may be started by the rate button.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
