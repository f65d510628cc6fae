package com.mivirix.net

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.init.CommonInitImpl
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.state.manage.net.NetType
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.impl.SingleWifiDevice
import com.mivirix.net.lan.udp.UdpConstant
import com.mivirix.stub.device.StandInWifiDevice
import com.mivirix.stub.device.StandInWifiNetwork
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/** UDP discovery and TCP control against the loopback stand-in Wi-Fi device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiLanTest {

    private fun waitFor(what: String, timeout: Long = 10000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun discoveryThenTcpCmd3() {
        val app = RuntimeEnvironment.getApplication()
        CommonInitImpl.onCreate(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The Wi-Fi transport and the internet capability are set on the active network before
        // refresh, and refresh is expected to report WIFI from them.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        NetStatusManager.refresh()
        assertEquals(NetType.WIFI, NetStatusManager.netType)

        UdpConstant.UDP_BOARDCAST_ADDRESS = "127.0.0.1"
        val lan = StandInWifiNetwork("127.0.0.1").start()
        val standIn = StandInWifiDevice("wifi00000001", "127.0.0.2", "pid002").start()
        lan.devices += standIn
        try {
            val device = SingleWifiDevice().apply { deviceId = "wifi00000001" }
            DeviceManage.addDevice(device)
            NetApi.wifiUdpServer.startSearchDevices()
            waitFor("discovery") {
                // A broadcast is sent on every poll, so it repeats every 100 ms until the device
                // comes online.
                NetApi.wifiUdpServer.sendBroadcast()
                device.checkOnline == 1
            }
            assertEquals("127.0.0.2", device.localhostTcpIpAddress)
            assertEquals("pid002", NetApi.getLanUdpDevice("wifi00000001")!!.pid)

            val replies = CopyOnWriteArrayList<JSONObject>()
            NetApi.addWifiDeviceSendMessageToClientListener(null, "wifi00000001") { json, _ -> replies += json }
            // Attribute 1 is written as 255, yet both the reply and the device's attributes are
            // expected to show 1.
            device.sendMessageToWifi(device.getWifiToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":255},\"attr\":[1]}"))
            waitFor("cmd 3 reply") { replies.isNotEmpty() }
            assertEquals(3, replies[0].getIntValue("cmd"))
            assertEquals(1, replies[0].getJSONObject("msg").getJSONObject("data").getIntValue("1"))
            assertEquals(1, standIn.attributes.getIntValue("1"))
            waitFor("state") { device.checkOpen == 1 }
            DeviceManage.rmDevice(device)
        } finally {
            lan.stop()
        }
    }
}
