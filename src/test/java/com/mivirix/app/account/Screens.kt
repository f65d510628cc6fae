package com.mivirix.app.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.stub.cloud.CloudState
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives the app's screens for the account tests. */
object Screens {
    val state: CloudState get() = AppHarness.cloud.state

    /** A stored login of a new user [email]/[pwd], as the app keeps it; gives the uid. */
    fun loggedIn(email: String = "ann@example.com", pwd: String = "secret1", nickname: String = "Ann"): Long {
        val uid = state.addUser(email, pwd, nickname)
        val token = state.tokenFor(uid)
        Repository.globalRepository.setLoginInfo(LoginPo().apply { this.uid = uid; this.token = token })
        AppParams.token = token
        // a new process: no view model kept from an earlier test
        com.mivirix.app.ui.page.main.MainViewModelStoreOwner.viewModelStore.clear()
        com.mivirix.app.CozyLifeApplication::class.java.getDeclaredField("mainVM").apply { isAccessible = true }.set(null, null)
        return uid
    }

    /** Opens [fragment] the way SkipUtils.skip does, in a new JumpActivity. */
    fun open(fragment: Fragment): FragmentActivity {
        JumpActivity.setFragment(fragment)
        return Robolectric.buildActivity(JumpActivity::class.java).setup().get().also { idle() }
    }

    /** Starts the activity the app asked for last (and clears the others); null when none. */
    fun follow(ms: Long = 5000): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // waits for a page of the app: intents without a component (for other apps) are passed over
        AppHarness.waitFor(ms) { while (true) next = (app.nextStartedActivity ?: break).takeIf { it.component != null } ?: next; next != null }
        val page = next ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(page.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, page).setup().get().also { idle() }
    }

    /** The fragment shown by a JumpActivity. */
    fun shown(a: Activity?): Fragment? = (a as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.fragment_con)

    fun idle(ms: Long = 300) { AppHarness.waitFor(ms) { false } }

    /** Clicks the shown view [id], waiting for it to show. */
    fun click(id: Int) {
        until { view<View>(id) != null }
        view<View>(id)!!.performClick()
        idle()
    }

    fun clickText(text: String) {
        AppHarness.waitFor { AppHarness.windowRoots().any { r -> found(r, text) != null } }
        val v = AppHarness.windowRoots().asReversed().firstNotNullOfOrNull { r -> found(r, text) }
        (v ?: error("no view shows \"$text\" in ${AppHarness.visibleTexts()}")).performClick()
        idle()
    }

    private fun found(v: View, text: String): View? = when {
        !v.isShown -> null
        v is TextView && v.text?.toString() == text -> generateSequence(v as View) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { found(v.getChildAt(it), text) }
        else -> null
    }

    /** The shown view [id] in the newest window that has one (popups included, which findViewById misses). */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> view(id: Int): T? = AppHarness.windowRoots().asReversed().firstNotNullOfOrNull { byId(it, id) } as T?

    private fun byId(v: View, id: Int): View? = when {
        !v.isShown -> null
        v.id == id -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { byId(v.getChildAt(it), id) }
        else -> null
    }

    fun type(id: Int, text: String) {
        until { view<View>(id) != null }
        view<TextView>(id)!!.text = text
    }

    fun text(id: Int): String = view<TextView>(id)!!.text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits until the screen shows [text]. */
    fun shows(text: String, ms: Long = 10000) = assertTrue("\"$text\" not in ${AppHarness.visibleTexts()}",
        AppHarness.waitFor(ms) { AppHarness.visibleTexts().any { text in it } })

    fun until(ms: Long = 10000, done: () -> Boolean) = assertTrue("screen: ${AppHarness.visibleTexts()}, toast: ${toast()}", AppHarness.waitFor(ms, done))

    fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
}
