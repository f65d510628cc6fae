package com.mivirix.app.adddevice

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.oupespower.app.R
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.app.AppHarness
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.ui.page.JumpActivity
import com.mivirix.app.ui.page.StartUpActivity
import com.mivirix.stub.cloud.CloudState
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Drives the app from its launcher with a stored login, screen by screen, against the stand-ins. */
object AddDevice {
    lateinit var state: CloudState
    var uid = 0L
    var started = false
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Stand-ins up, a user with a stored login (with [signIn], a first start signed in on the login screen), Bluetooth,
     * location and permissions on; gives the home screen.
     */
    fun start(signIn: Boolean = false, seed: CloudState.() -> Unit = {}): Activity {
        shown.clear()
        others.clear()
        air().clear()
        started = true
        state = AppHarness.startStandIns().state
        uid = state.addUser("ann@example.com", "secret1", "Ann")
        state.addProduct("pid001", "BLE Lamp", "02", typeCode = "Light")
        state.seed()
        // a first start: no login kept, no device models cached or loaded by an earlier test of this JVM
        if (signIn) {
            Repository.clearAllMMKV()
            com.mivirix.app.lib.utils.DeviceModelManage.init(emptyList())
        } else {
            val token = state.tokenFor(uid)
            Repository.globalRepository.setLoginInfo(LoginPo().apply { this.uid = this@AddDevice.uid; this.token = token })
            AppParams.token = token
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.CAMERA)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildActivity(StartUpActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        if (signIn) signIn()
        val home = open() as FragmentActivity
        val pids = synchronized(state) { state.products.map { it.getString("device_product_id") } }
        check(AppHarness.waitFor { pids.all { com.mivirix.app.lib.utils.DeviceModelManage.produceIsCanUse(it) } }) { "device models not loaded" }
        AppHarness.waitFor(500) { false }
        return home
    }

    /** Consent, then the user's e-mail and password on the login screen and its agreement; home is asked for. */
    private fun signIn() {
        click(R.id.user_clause_agree)
        open()
        type(R.id.login_email, "ann@example.com")
        type(R.id.login_pwd, "secret1")
        click(R.id.login_login_btn)
        check(AppHarness.waitFor { AppHarness.find<View>(R.id.user_clause_agree) != null }) { screen() }
        click(R.id.user_clause_agree)
        check(AppHarness.waitFor { shadowOf(app).peekNextStartedActivity() != null }) { screen() }
    }

    /** Builds the activity the app started last; gives the activity. */
    fun open(): Activity {
        AppHarness.waitFor { drainOthers(); shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity ?: error("nothing was started; others $others on: ${screen()}")
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().also { shown += it }.get()
    }

    /** Builds the screen the app opened last and gives its fragment. */
    inline fun <reified T : Fragment> next(): T {
        AppHarness.waitFor(500) { false }
        sweep()
        val activity = open() as FragmentActivity
        AppHarness.waitFor(500) { false }
        AppHarness.waitFor { activity.supportFragmentManager.fragments.any { it is T } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** The hub, as the guide's "more" opens it from home. */
    fun openHub(): AddDeviceFragment {
        click(R.id.head_right_iv)
        next<AddDeviceGuideFragment>()
        click(R.id.head_common_right_more)
        return next()
    }

    fun AddDeviceGuideFragment.netType() = javaClass.getDeclaredField("deviceNetType").let { it.isAccessible = true; it.get(this) }

    private val shown = ArrayList<ActivityController<out Activity>>()

    /** The activity started last, if any, left for [open]. */
    fun startedNext(): String? = drainOthers().let { shadowOf(app).peekNextStartedActivity() }?.let {
        if (it.component?.className == JumpActivity::class.java.name) JumpActivity::class.java.getDeclaredField("JUMP_FRAGMENT")
            .apply { isAccessible = true }.get(null)?.javaClass?.simpleName else it.component?.className
    }

    /** Intents for other apps (system settings, the permission controller) the app started, the newest last. */
    val others = ArrayList<android.content.Intent>()

    private fun drainOthers() {
        while (shadowOf(app).peekNextStartedActivity()?.let { it.component?.packageName != app.packageName } == true)
            others += shadowOf(app).nextStartedActivity
    }

    /** The user went to the system settings (started by the app) and came back. */
    fun returnFromSettings(page: Fragment) {
        // The settings intent goes out through AppInit.context, the Application of the first test in this JVM.
        page.onPause() // the page's own resume steps; the activity's pause would meet JumpActivity's widget update (see close)
        page.onResume()
        AppHarness.waitFor(300) { false }
    }

    /** Leaves the newest screen, as back does when the screen lets it. */
    fun back() = close(shown.removeAt(shown.size - 1)).let { sweep() }

    /**
     * Finishes and hides [c]'s activity. Its pause is not run: JumpActivity.onPause updates app widget 0,
     * which Robolectric's AppWidgetManager refuses (a device ignores an unknown widget id).
     */
    private fun close(c: ActivityController<out Activity>) {
        c.get().finish()
        c.get().window.decorView.visibility = View.GONE
    }

    /** Takes down the screens the app finished. */
    fun sweep() {
        shown.filter { it.get().isFinishing }.forEach { shown.remove(it); close(it) }
        AppHarness.waitFor(100) { false }
    }

    fun click(id: Int) = sweep().let {
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        AppHarness.waitFor { AppHarness.find<View>(id) != null }
        (AppHarness.find<View>(id) ?: error("no view ${app.resources.getResourceEntryName(id)} on: ${screen()}")).performClick()
    }

    fun type(id: Int, text: String) = AppHarness.find<android.widget.EditText>(id)!!.setText(text)

    /** The phone on Wi-Fi [ssid] at [mhz], or off Wi-Fi with null. */
    fun wifi(ssid: String?, mhz: Int = 2412) {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        if (ssid != null) shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = org.robolectric.shadows.ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid ?: "<unknown ssid>")
        shadowOf(info).setBSSID("11:22:33:44:55:66")
        shadowOf(info).setFrequency(mhz)
        shadowOf(com.mivirix.common.utils.WifiUtils.wifiManager).setConnectionInfo(info) // the manager it took at first use
        com.mivirix.common.state.manage.net.NetStatusManager.refresh()
    }

    /** Clicks the shown view whose text is [text]. */
    fun clickText(text: String) {
        fun find(v: View): View? = if (v.isShown && v is android.widget.TextView && v.text.toString() == text) v
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        sweep()
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        AppHarness.waitFor { AppHarness.windowRoots().any { find(it) != null } }
        var v: View = AppHarness.windowRoots().asReversed().firstNotNullOf { find(it) }
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    fun screen() = AppHarness.visibleTexts().joinToString(" | ")

    fun shows(text: String) = AppHarness.visibleTexts().any { it.contains(text) }

    /** Lets [seconds] pass on the main looper's clock, a second at a time, giving background work real time. */
    fun tick(seconds: Int, realMs: Long = 30) = repeat(seconds) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        Thread.sleep(realMs)
    }

    /** The BLE devices in range (the stand-in library's air). */
    @Suppress("UNCHECKED_CAST")
    fun air() = cn.com.heaton.blelibrary.ble.Ble::class.java.getDeclaredField("AIR").apply { isAccessible = true }.get(null) as MutableList<Any>

    /** The device's panel as the mini-program container shows it. */
    fun panel() = com.mpaas.framework.adapter.api.MPFramework.getExternalService<com.alipay.mobile.h5container.service.H5Service>(
        com.alipay.mobile.h5container.service.H5Service::class.java.name).topH5Page

    /** Waits for [done] while the main looper's clock runs (100 ms per 50 ms), for work timed by handlers. */
    fun waitTicking(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    fun str(id: Int): String = app.getString(id)
}
