package com.mivirix.app.home

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.mivirix.common.state.manage.net.NetStatusManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.oupespower.app.R
import com.mivirix.app.AppHarness
import com.mivirix.app.AppParams
import com.mivirix.app.lib.http.pojo.LoginPo
import com.mivirix.app.lib.repository.Repository
import com.mivirix.app.lib.repository.setLoginInfo
import com.mivirix.app.ui.page.main.MainActivity
import com.mivirix.app.ui.page.main.index.IndexFragmentMivirix
import com.mivirix.stub.cloud.CloudRelay
import com.mivirix.stub.cloud.CloudState
import org.robolectric.Robolectric

/** The stand-ins with the cloud relay, a signed-in user and his devices; the home screen's rows. */
object Home {
    lateinit var state: CloudState
    lateinit var relay: CloudRelay
    var uid = 0L
    const val BLE = "0102030405060708090a"
    const val WIFI = "wifi00000001"

    /** Stand-ins on loopback; a user owning the BLE and the Wi-Fi stand-in devices; signed in. */
    fun start() {
        onWifi()
        state = standIns().state
        relay = CloudRelay(state) { AppHarness.lan.devices }
        Repository.backLoginNoClearDataMMKV?.putString("__debug_relay", relay.start())
        AppHarness.pointAppAt(state.baseUrl)
        uid = state.addUser("ann@example.com", "secret1", "Ann")
        state.addProduct("pid001", "BLE Lamp", "02")
        state.addProduct("pid002", "Wi-Fi Lamp", "01")
        val token = state.tokenFor(uid)
        Repository.globalRepository.setLoginInfo(LoginPo().apply { this.uid = Home.uid; this.token = token })
        AppParams.token = token
    }

    /** The phone is on a Wi-Fi network with internet, as NetStatusManager reads it. */
    private fun onWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        NetStatusManager.refresh()
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    fun stop() {
        if (::relay.isInitialized) relay.stop()
        AppHarness.stopStandIns()
    }

    /** The stand-ins bind fixed loopback ports: while another test run on this machine holds them, wait. */
    private fun standIns(): com.mivirix.stub.cloud.CloudServer {
        repeat(90) {
            try {
                return AppHarness.startStandIns()
            } catch (e: java.net.BindException) {
                runCatching { AppHarness.stopStandIns() }
                Thread.sleep(2000)
            }
        }
        return AppHarness.startStandIns()
    }

    /**
     * The app from its launcher with the stored login: StartUpActivity sets its modules up (the BLE library's
     * callbacks among them), loads the product models and asks for MainActivity, whose intent this returns.
     */
    fun launch(): Intent {
        Robolectric.buildActivity(com.mivirix.app.ui.page.StartUpActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var main: Intent? = null
        // waited for by its page, not taken as the first intent started
        AppHarness.waitFor { main = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }; main != null }
        return main ?: throw AssertionError("MainActivity not started")
    }

    /**
     * The app started again from the launcher with no device in memory, as a new process is; a tap on [name]
     * then opens a panel, whose app id this gives.
     */
    fun panelOnNextStart(name: String): String? {
        val h5 = com.mpaas.framework.adapter.api.MPFramework.getExternalService<com.alipay.mobile.h5container.service.H5Service>(
            com.alipay.mobile.h5container.service.H5Service::class.java.name)
        val open = h5.topH5Page
        com.mivirix.net.device.DeviceManage.clear()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        openMain(launch())
        await { name in rows() }
        row(name).performClick()
        AppHarness.waitFor { h5.topH5Page !== open }
        return h5.topH5Page?.appId
    }

    /** MainActivity1, which no code of the app opens (the host does), once the launcher has set the app up. */
    fun openMain1(): com.mivirix.app.ui.page.main.MainActivity1 = launch().let {
        Robolectric.buildActivity(com.mivirix.app.ui.page.main.MainActivity1::class.java).setup().get()
    }

    /** The view [id] in the shown card of MainActivity1's device list that names [name] (the list is laid out first). */
    fun inCard(name: String, id: Int): View = AppHarness.find<RecyclerView>(R.id.device_list_self)!!.let { rv ->
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.index_device_name)?.text == name }.findViewById(id)
    }

    fun openMain(intent: Intent = Intent()): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The names in the home list, top to bottom. */
    fun rows(): List<String> = (AppHarness.find<RecyclerView>(R.id.device_list)?.adapter as? IndexFragmentMivirix.MyAdapter)?.oList?.map { it.deviceName ?: "" } ?: emptyList()

    /** The shown row of [name] (the list is laid out first). */
    fun row(name: String): View = AppHarness.find<RecyclerView>(R.id.device_list)!!.let { rv ->
        rv.scrollToPosition(rows().indexOf(name))
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.textView).text == name }
    }

    /** Waits for [done]; failing, says what the list and the devices were. */
    fun await(ms: Long = 10000, done: () -> Boolean) = org.junit.Assert.assertTrue(seen(), AppHarness.waitFor(ms, done))

    /** For failure messages: the rows and every device's online state. */
    fun seen() = "rows=${rows()} online=${com.mivirix.net.device.DeviceManage.allDevice.map { it.deviceId to it.checkOnline }}"

    /** The LAN search the app's daemon runs every 10 s, run now. */
    fun search() = com.mivirix.net.api.NetApi.wifiUdpServer.startSearchDevices()

    /** The newest started activity that is a JumpActivity (waited for), started as Android would. */
    fun jump(): com.mivirix.app.ui.page.JumpActivity {
        var page: Intent? = null
        AppHarness.waitFor { generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .lastOrNull { it.component?.className?.endsWith("JumpActivity") == true }?.let { page = it }; page != null }
        return Robolectric.buildActivity(com.mivirix.app.ui.page.JumpActivity::class.java, page ?: throw AssertionError("no page opened")).setup().get()
    }

    /** Pulls the home list down. */
    fun pull() = AppHarness.find<SwipeRefreshLayout>(R.id.srl_simple)!!.let {
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(it) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Taps [id] as a person would, not within the app's quick-click guard of the last tap. */
    fun click(id: Int) {
        AppHarness.waitFor(700) { false }
        AppHarness.waitFor { AppHarness.find<View>(id) != null }
        AppHarness.find<View>(id)!!.performClick()
    }
}
