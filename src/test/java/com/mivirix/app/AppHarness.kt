package com.mivirix.app

import android.app.Activity
import android.app.Instrumentation
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.mivirix.app.lib.repository.Repository
import com.mivirix.net.lan.udp.UdpConstant
import com.mivirix.stub.cloud.CloudServer
import com.mivirix.stub.device.StandInBleDevice
import com.mivirix.stub.device.StandInWifiDevice
import com.mivirix.stub.device.StandInWifiNetwork
import cn.com.heaton.blelibrary.ble.Ble
import com.mivirix.net.device.DeviceManage
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-ins on loopback and points the app at them through its own settings; reads what
 * the screen shows.
 */
object AppHarness {
    lateinit var cloud: CloudServer
    lateinit var lan: StandInWifiNetwork
    lateinit var ble: StandInBleDevice

    /** The cloud server, a Wi-Fi device on the LAN and a BLE device in range, all on this machine. */
    fun startStandIns(): CloudServer {
        cloud = CloudServer()
        val port = cloud.start(0)
        // A loopback subnet of this run's own, so that runs side by side do not share ports.
        val net = "127.${(1..250).random()}.${(1..250).random()}"
        UdpConstant.UDP_BOARDCAST_ADDRESS = "$net.1"
        lan = StandInWifiNetwork("$net.1").start()
        lan.devices += StandInWifiDevice("wifi00000001", "$net.2", "pid002").start()
        ble = StandInBleDevice("0102030405060708090a", "pid001").also { Ble.addPeripheral(it) }
        pointAppAt("http://127.0.0.1:$port")
        return cloud
    }

    /** The app's own debug-server setting, read again as a new process would. */
    fun pointAppAt(url: String) {
        Repository.backLoginNoClearDataMMKV?.putString("__debug_url", url)
        AppParams::class.java.getDeclaredField("testServer").apply { isAccessible = true }.set(AppParams, null)
        AppParams.isTestServer()
    }

    fun stopStandIns() {
        // the next test's BLE device is a new one, found anew
        if (::ble.isInitialized) Ble.removePeripheral(ble)
        // Robolectric drops the BLE thread's queue after a test: a scan still running would never end, and none could start
        Ble.getInstance<cn.com.heaton.blelibrary.ble.model.BleDevice>().stopScan()
        lan.stop()
        cloud.stop()
    }

    /**
     * Runs the main looper until [done] or [timeoutMs], moving its clock on with real time so that
     * delayed work runs; background work gets time between rounds.
     */
    /**
     * Brings [page] back from its saved state, as the system does after the app's process died, once the device
     * [deviceId] is gone from the app; true when the page then closes itself.
     */
    fun recreatedClosesWithout(page: Activity, deviceId: String): Boolean {
        val saved = Bundle().also { Instrumentation().callActivityOnSaveInstanceState(page, it) }
        DeviceManage.findDeviceById(deviceId)?.let { DeviceManage.rmDevice(it) }
        return Robolectric.buildActivity(page.javaClass, page.intent).setup(saved).get().isFinishing
    }

    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Every window's root view, oldest first (activities, dialogs and popups). */
    fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** The texts that are shown, window by window; an empty field shows its hint. */
    fun visibleTexts(): List<String> = windowRoots().flatMap { texts(it) }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText && view.text.isNullOrEmpty() -> listOfNotNull(view.hint?.toString()?.let { "[$it]" })
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown view with [id] in the newest window that has one. */
    fun <T : View> find(id: Int): T? = windowRoots().asReversed().firstNotNullOfOrNull { search(it, id) }

    // A popup's root does not search its children by id, so the tree is walked here.
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> search(view: View, id: Int): T? = when {
        !view.isShown -> null
        view.id == id -> view as T
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search<T>(view.getChildAt(it), id) }
        else -> null
    }
}
