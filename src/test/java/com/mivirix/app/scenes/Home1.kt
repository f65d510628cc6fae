package com.mivirix.app.scenes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.alipay.mobile.h5container.service.H5Service
import com.alipay.mobile.nebula.view.AbsTitleView
import com.mivirix.app.AppHarness
import com.mivirix.app.home.Home
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.ui.page.main.MainActivity1
import com.mivirix.common.deamon.AppDeamon
import com.mivirix.common.state.manage.front.AppFrontStatusManager
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.net.device.DeviceManage
import com.mivirix.app.lib.utils.AutoUtils
import com.mivirix.app.lib.utils.DeviceModelManage
import com.mivirix.stub.cloud.CloudState
import com.mpaas.framework.adapter.api.MPFramework
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-ins, a signed-in user with a BLE and a Wi-Fi lamp, MainActivity1 and the pages it opens. */
object Home1 {
    lateinit var state: CloudState
    var uid = 0L
    const val BLE = "0102030405060708090a"
    const val WIFI = "wifi00000001"

    /** [Home.start]'s stand-ins, relay and signed-in user, owning the BLE and the Wi-Fi lamp. */
    fun start() {
        pages.clear()
        AutoUtils.clearData() // a new process has no automation draft; the last test's pages were never destroyed
        Home.start()
        state = Home.state
        uid = Home.uid
        state.product("pid002")!!.put("scene_mpaas_url", "scene_pid002")
        state.addDevice(uid, BLE, "pid001", name = "Bed lamp")
        state.addDevice(uid, WIFI, "pid002", name = "Desk lamp")
        AppDeamon.HANDLE_INTERVAL = 1000
        // the page stack the launcher's start-up keeps once the user agreed (StartUpActivity.initAppModule)
        AppFrontStatusManager.activityStack.clear()
        AppFrontStatusManager.init()
    }

    fun stop() = Home.stop()

    /** MainActivity1 with the cloud's devices loaded (and the Wi-Fi lamp found on the LAN when [online]). */
    fun open(online: Boolean = false): MainActivity1 {
        // the product models StartUpActivity loads before the home opens
        DeviceModelManage.init(kotlinx.coroutines.runBlocking { Repository.globalRepository.getAllDeviceModelV2().await() })
        val a = Robolectric.buildActivity(MainActivity1::class.java).setup().get().also { pages += it }
        if (online) com.mivirix.net.api.NetApi.wifiUdpServer.startSearchDevices()
        assertTrue("net ${NetStatusManager.netType} ${DeviceManage.findDeviceById(WIFI)} lan ${AppHarness.lan.devices[0].received}",
            AppHarness.waitFor(15000) { DeviceManage.findDeviceById(WIFI)?.let { !online || it.checkOnline == 1 } == true })
        AppHarness.waitFor(300) { false }
        return a
    }

    /** Starts the next page the app asked for (JumpActivity with its fragment, or another activity of the app). */
    fun next(): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var i: android.content.Intent? = null
        // intents without a component (for other apps) open no page here: they are passed over while waiting for the page
        AppHarness.waitFor { i = generateSequence { app.nextStartedActivity }.firstOrNull { it.component != null }; i != null }
        val page = i ?: throw AssertionError("no page opened")
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(page.component!!.className) as Class<Activity>, page).setup()
        pages += c.get()
        AppHarness.waitFor(500) { false }
        return c.get()
    }

    private val pages = ArrayList<Activity>()

    /** The windows of pages the app finished go. */
    private fun prune() = pages.removeAll { a -> a.isFinishing.also { if (it) a.windowManager.removeViewImmediate(a.window.decorView) } }

    /**
     * Back on the newest page still open: its fragments resume, as on Android (Robolectric resumes nothing; the
     * activity's own pause would meet its update of app widget 0, which Robolectric refuses).
     */
    fun back() {
        prune()
        fun resume(fm: FragmentManager): Unit = fm.fragments.filter { it.isResumed }.forEach { it.onPause(); it.onResume(); resume(it.childFragmentManager) }
        resume((pages.last() as FragmentActivity).supportFragmentManager)
        AppHarness.waitFor(300) { false }
    }

    /** The shown view of [id] in the newest window holding one (popups' roots hide ids from findViewById). */
    fun <T : View> find(id: Int): T? = prune().let { AppHarness }.windowRoots().asReversed().firstNotNullOfOrNull { byId(it, id) }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> byId(v: View, id: Int): T? = when {
        !v.isShown -> null
        v.id == id -> v as T
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { byId(v.getChildAt(it), id) }
        else -> null
    }

    fun click(id: Int) {
        AppHarness.waitFor { find<View>(id) != null }
        (find<View>(id) ?: throw AssertionError("no view $id in ${AppHarness.windowRoots().map { dump(it) }}")).performClick()
        AppHarness.waitFor(300) { false }
    }

    /** The shown view of [id] in the row (nearest ancestor holding one) of the text [text]; the row itself when [id] is 0. */
    fun inRow(text: String, id: Int = 0): View {
        var v: View = textView(text)
        while (true) {
            val p = v.parent as? ViewGroup ?: throw AssertionError("no row for $text")
            if (id == 0 && p.isClickable) return p
            if (id != 0) p.findViewById<View>(id)?.let { return it }
            v = p
        }
    }

    fun textView(text: String): TextView = AppHarness.waitFor { shows(text) }.let { AppHarness.windowRoots().asReversed().firstNotNullOfOrNull { find(it, text) } }
        ?: throw AssertionError("\"$text\" not shown in ${AppHarness.visibleTexts()}")

    private fun find(v: View, text: String): TextView? = when {
        !v.isShown -> null
        v is TextView && v !is EditText && v.text?.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Types [text] into the shown field [id]. */
    fun type(id: Int, text: String) {
        AppHarness.waitFor { find<EditText>(id) != null }
        find<EditText>(id)!!.setText(text)
    }

    /** The title bar of the mini-program page opened last (the scene panel's has the save button). */
    fun panelTitle(): View {
        val h5 = MPFramework.getExternalService<H5Service>(H5Service::class.java.name)
        assertTrue("no panel; wifi online ${DeviceManage.findDeviceById(WIFI)?.checkOnline}", AppHarness.waitFor { h5.topH5Page != null })
        return (h5.topH5Page.h5TitleBar as AbsTitleView).contentView
    }

    private fun dump(v: View): String = "${v.javaClass.simpleName}#${v.id}/${v.visibility}/${v.isShown}" + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString(",", "[", "]") { dump(g.getChildAt(it)) } } ?: "")

    fun shows(text: String) = prune().let { text in AppHarness.visibleTexts() }
}
