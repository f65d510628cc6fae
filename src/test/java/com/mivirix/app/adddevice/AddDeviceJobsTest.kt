/*
 * Runs each add-device flow end to end under Robolectric through the AddDevice driver. start
 * brings up a stored or fresh login with a seeded server; click, type and next then move screen by
 * screen. Assertions read the server state, the BLE air, the LAN devices and the mini-program
 * panel. Tests seed the server in the start block and add peripherals with Ble.addPeripheral or
 * LAN devices through AppHarness.lan. They wait with waitFor, or with waitTicking where work runs
 * on handlers. tearDown restores the TCP address and the container's debug mode, since some tests
 * change both and both outlive a test in this JVM.
 */
package com.mivirix.app.adddevice

import app.oupespower.app.R
import cn.com.heaton.blelibrary.ble.Ble
import com.alibaba.fastjson.JSONObject
import com.alipay.android.phone.scancode.export.adapter.MPScan
import com.mivirix.app.AppHarness
import com.mivirix.app.adddevice.AddDevice.click
import com.mivirix.app.adddevice.AddDevice.clickText
import com.mivirix.app.adddevice.AddDevice.netType
import com.mivirix.app.adddevice.AddDevice.next
import com.mivirix.app.adddevice.AddDevice.shows
import com.mivirix.app.adddevice.AddDevice.state
import com.mivirix.app.adddevice.AddDevice.tick
import com.mivirix.app.adddevice.AddDevice.uid
import com.mivirix.app.ui.page.device.AddDeviceFragment
import com.mivirix.app.ui.page.device.AddDeviceGuideFragment
import com.mivirix.app.ui.page.device.ConfigNetSuccessFragment
import com.mivirix.app.ui.page.device.ProductFragment
import com.mivirix.app.ui.page.device.ble.BleConfigNet2Fragment
import com.mivirix.app.ui.page.device.ble.BleDeviceSearchFragment
import com.mivirix.app.ui.page.device.wifi.InputWifiPwdFragment
import com.mivirix.app.ui.page.device.wifi.WifiConfigNetFragment
import com.mivirix.app.ui.page.device.wifi.WifiConfigNetHelpFragment
import com.mivirix.app.ui.page.device.wifi.WifiUpdateFragment
import com.mivirix.app.ui.page.main.index.IndexFragmentMivirix
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.device.abs.DeviceNetType
import com.mivirix.net.lan.tcp.TcpConstant
import com.mivirix.stub.device.StandInBleDevice
import com.mivirix.stub.device.StandInWifiDevice
import com.mivirix.tiny.mpaas.api.MpaasApi
import com.mivirix.tiny.mpaas.channel.MpaasChannel
import com.mpaas.nebula.adapter.api.MPNebula
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Each job of adding a device or updating its firmware, from the home screen through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceJobsTest {
    @After
    fun tearDown() {
        TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS = TcpConstant.HOTSPOT_ADDRESS
        MpaasApi.stopTinyDebug() // a scanned debug code keeps the container in debug mode for this JVM
        AppHarness.stopStandIns()
    }

    /**
     * Locks state while searching, as AddDevice.start does for products; gives null until a device
     * with that id exists, which the waits below poll for.
     */
    private fun device(id: String) = synchronized(state) { state.devices.find { it["device_id"] == id } }

    @Test
    fun hubOpensGuidesAndTheServersProducts() {
        // The seed block adds a Wi-Fi plug beside the lamp that start always adds, so the product
        // list has a Plug category.
        AddDevice.start { addProduct("pid002", "Wi-Fi Plug", "01", typeCode = "Plug") }
        AddDevice.openHub()
        click(R.id.wifiBy_btn)
        assertEquals(DeviceNetType.WIFI, next<AddDeviceGuideFragment>().netType())
        click(R.id.add_device_guide_confirm)
        next<InputWifiPwdFragment>()
        // The two backs leave the password page and then the Wi-Fi guide, returning to the hub.
        AddDevice.back()
        AddDevice.back()
        click(R.id.bleBy_btn)
        assertEquals(DeviceNetType.BLE, next<AddDeviceGuideFragment>().netType())
        AddDevice.back()
        // add_device_bottom goes straight to the BLE search, with no guide first.
        click(R.id.add_device_bottom)
        next<BleDeviceSearchFragment>()
        AddDevice.back()
        click(R.id.add_device_more)
        next<ProductFragment>()
        // Plug is the typeCode given to pid002; the filtered list loads after the click, hence the
        // wait for Wi-Fi Plug.
        clickText("Plug")
        assertTrue(AddDevice.screen(), AppHarness.waitFor(3000) { shows("Wi-Fi Plug") })
        clickText("Wi-Fi Plug")
        // The product's net type 01 leads to the Wi-Fi guide.
        assertEquals(DeviceNetType.WIFI, next<AddDeviceGuideFragment>().netType())
    }

    /** With a cloud that has no products, the hub's product list opens, empty. */
    @Test
    fun theProductListOpensOnACloudWithNoProducts() {
        AddDevice.start { products.clear() }
        // Waits until the app holds the empty model list, so the hub cannot open on models cached
        // by an earlier test.
        assertTrue(AppHarness.waitFor { com.mivirix.app.lib.utils.DeviceModelManage.getDeviceModels()?.isEmpty() == true })
        AddDevice.openHub()
        click(R.id.add_device_more)
        next<ProductFragment>()
        assertTrue(AddDevice.screen(), shows(AddDevice.str(R.string.product_fragment_title)))
    }

    @Test
    fun scannedCodesShareAProductItsGuideAndDebug() {
        // Signs in on the login screen; bob owns wifi00000009 with key k9, so scanning its code
        // must share it with Ann rather than bind it to her.
        AddDevice.start(signIn = true) {
            addProduct("pid002", "Wi-Fi Plug", "01", typeCode = "Plug")
            addDevice(addUser("bob@example.com", "secret2"), "wifi00000009", "pid002", key = "k9")
        }
        AddDevice.openHub()
        // The device code carries, comma-separated, bob's device id, its key k9 and the product
        // id; setScanContent sets what the next scan returns.
        MPScan.setScanContent("https://qr.example/d?param=0,wifi00000009,k9,0,pid002")
        click(R.id.codeBy_btn)
        // temple_right_btn confirms the share; then the server must list the device as shared with
        // Ann and the panel mpaas_pid002 must start.
        click(R.id.temple_right_btn)
        assertTrue(AddDevice.screen(), AppHarness.waitFor { state.shared(uid).any { it["device_id"] == "wifi00000009" } })
        assertTrue(AddDevice.screen(), AppHarness.waitFor { MPNebula.getStartedApps().lastOrNull() == "mpaas_pid002" })
        // A product code with pid002 opens that product's Wi-Fi guide; the code param=3 alone
        // opens the BLE guide.
        MPScan.setScanContent("https://qr.example/p?param=1,pid002,0")
        click(R.id.codeBy_btn)
        assertEquals(DeviceNetType.WIFI, next<AddDeviceGuideFragment>().netType())
        MPScan.setScanContent("https://qr.example/p?param=3")
        click(R.id.codeBy_btn)
        assertEquals(DeviceNetType.BLE, next<AddDeviceGuideFragment>().netType())
        // The debug code puts the container in debug mode with appId 2099, which tearDown switches
        // off.
        MPScan.setScanContent("mpaas://debug?appId=2099")
        click(R.id.codeBy_btn)
        assertEquals("2099", MpaasApi.tinyDebugUri?.getQueryParameter("appId"))
    }

    @Test
    fun bleSearchListsUnboundAndThirdPartyDevicesAndOpensAThirdsPanel() {
        // Band has device_protocol 2, ble_name TPX and the panel mpaas_band; the TPX peripheral
        // below should be listed as this product.
        AddDevice.start { addProduct("pid009", "Band", "02", mpassUrl = "mpaas_band").fluentPut("device_protocol", "2").fluentPut("ble_name", "TPX") }
        // This lamp already holds a device key, so together with the keyless lamp from start the
        // Cozy list should still show a single row.
        Ble.addPeripheral(StandInBleDevice("0a0908070605040302ff", "pid001").apply { deviceKey = "taken" })
        Ble.addPeripheral(object : Ble.Peripheral {
            override fun getAddress() = "C0:FF:EE:00:00:01"
            override fun getName() = "TPX"
            override fun getRssi() = -60
            override fun getScanRecord() = byteArrayOf(2, 1, 6, 4, 9, 84, 80, 88)
            override fun onWrite(characteristic: java.util.UUID?, value: ByteArray?) = emptyList<ByteArray>()
        })
        click(R.id.head_right_iv)
        next<AddDeviceGuideFragment>()
        click(R.id.add_device_guide_confirm)
        val search = next<BleDeviceSearchFragment>()
        tick(2) // the page restarts the scan a second after it opens
        // Both lists are polled on the ticking clock until each holds one row.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(5000) { search.uiCozyLifeList.childCount == 1 && search.uiThirdList.childCount == 1 })
        tick(2)
        // Still one row two seconds later, so the keyed lamp does not appear late.
        assertEquals(1, search.uiCozyLifeList.childCount)
        assertTrue(shows("BLE Lamp") && shows("Band"))
        clickText("Band")
        // Selecting Band has to enable the confirm button before it is clicked.
        assertTrue(search.uiConfirm.getSelectableStatus().value == true)
        click(R.id.discovery_device_confirm)
        assertTrue(AddDevice.screen(), AppHarness.waitFor { AddDevice.panel()?.appId == "mpaas_band" })
        // The panel sends a BLE event of type 1011; the last message sent back must be of type
        // 2011.
        AddDevice.panel()!!.sendEvent(MpaasChannel.SEND_BLE, JSONObject().fluentPut("type", "1011").fluentPut("data", JSONObject()))
        assertEquals(2011, AddDevice.panel()!!.bridge.sent.last().getJSONObject("data").getIntValue("type"))
    }

    /** Signed in on the login screen: the unbound lamp in range brings the "devices found" dialog; its yes opens the search listing it. */
    @Test
    fun afterSignInAnUnboundDeviceInRangeBringsTheDialogAndTheSearch() {
        // A first start with nothing bound, so the lamp from start is in range and unbound.
        AddDevice.start(signIn = true)
        // Up to forty seconds on the ticking clock for the devices-found text.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(40000) { shows(AddDevice.str(R.string.app_text4012)) })
        click(R.id.discovery_yes)
        val search = next<BleDeviceSearchFragment>()
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(5000) { search.uiCozyLifeList.childCount == 1 && shows("BLE Lamp") })
    }

    /** Signed in on the login screen, with no pull: the bound lamp in range is connected, runs its handshake and its panel switches it. */
    @Test
    fun afterSignInABoundBleLampConnectsAndAnswersItsPanel() {
        AddDevice.start(signIn = true) {
            // Binds the harness lamp to Ann as Bed lamp and sets the lamp's own key before the app
            // connects.
            addDevice(uid, AppHarness.ble.deviceId, "pid001", name = "Bed lamp")
            AppHarness.ble.deviceKey = "key${AppHarness.ble.deviceId}"
        }
        val lamp = AppHarness.ble
        // Only the first two hex characters of each received message are compared; 00, 01 and 02
        // must all have arrived.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking { lamp.received.map { it.take(2) }.containsAll(listOf("00", "01", "02")) })
        clickText("Bed lamp")
        assertTrue(AddDevice.screen(), AppHarness.waitFor { AddDevice.panel()?.appId == "mpaas_pid001" })
        // A type 2 sendCmd with value 255 for attribute 1; the lamp must then hold 1 for attribute
        // 1, and the panel must get cmd 3 with 1 for key 1.
        AddDevice.panel()!!.sendEvent("sendCmd", JSONObject().fluentPut("type", "2").fluentPut("msg", JSONObject.parseObject("""{"attr":[1],"data":{"1":255}}""")))
        assertTrue(AppHarness.waitFor { lamp.attributes[1] == 1 && AddDevice.panel()!!.bridge.sent.any {
            it.getJSONObject("data")?.getIntValue("cmd") == 3 && it.getJSONObject("data").getJSONObject("msg")?.getJSONObject("data")?.getIntValue("1") == 1 } })
    }

    @Test
    fun bleProvisioningBindsTheDeviceToTheUser() {
        AddDevice.start()
        // start puts one StandInBleDevice in the air; single fails if there are none or several.
        val lamp = AddDevice.air().filterIsInstance<StandInBleDevice>().single()
        click(R.id.head_right_iv)
        next<AddDeviceGuideFragment>()
        click(R.id.add_device_guide_confirm)
        val search = next<BleDeviceSearchFragment>()
        tick(2)
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(5000) { search.uiCozyLifeList.childCount == 1 })
        clickText("BLE Lamp")
        click(R.id.discovery_device_confirm)
        next<BleConfigNet2Fragment>()
        // Up to thirty seconds until the server lists Ann as _owner; then the key the lamp holds
        // must equal the stored device_key.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(30000) { device(lamp.deviceId)?.getLongValue("_owner") == uid })
        assertEquals(lamp.deviceKey, device(lamp.deviceId)!!["device_key"])
    }

    @Test
    fun bleProvisioningOfAWifiBleDeviceSendsTheWifiBindsAndOpensItsPanel() {
        val home = AddDevice.start { addProduct("pid004", "Duo Lamp", "03", typeCode = "Light") } as androidx.fragment.app.FragmentActivity
        // Net type 03 makes Duo a device that asks for a Wi-Fi password after confirm, unlike the
        // 02 lamp.
        val duo = StandInBleDevice("5555555555aabbccdd05", "pid004", netType = "03")
        // Once configured, Duo passes the key and open id it was sent to state.joined, which
        // registers it on the server for the bind.
        duo.onConfigured = { key, openId -> state.joined(duo.deviceId, "pid004", key, openId) }
        Ble.addPeripheral(duo)
        // The phone is on HomeNet, the SSID the app must send to Duo.
        AddDevice.wifi("HomeNet")
        click(R.id.head_right_iv)
        next<AddDeviceGuideFragment>()
        click(R.id.add_device_guide_confirm)
        val search = next<BleDeviceSearchFragment>()
        tick(2)
        // Two rows: the lamp from start and Duo.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(5000) { search.uiCozyLifeList.childCount == 2 })
        clickText("Duo Lamp")
        click(R.id.discovery_device_confirm)
        AddDevice.type(R.id.input_wifi_pwd_wifi_pwd, "pw123456")
        click(R.id.temple_right_btn)
        next<BleConfigNet2Fragment>()
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(30000) { device(duo.deviceId)?.getLongValue("_owner") == uid })
        // A message starting 01 carries the SSID as hex at 4..18 (HomeNet is 7 bytes, 14 hex
        // characters) and the password at 68..84 (8 bytes, 16 characters), compared ignoring case.
        assertTrue(duo.received.any { it.startsWith("01") && it.substring(4, 18).equals(Conversion.strToStrHex("HomeNet"), true)
            && it.substring(68, 84).equals(Conversion.strToStrHex("pw123456"), true) })
        // app_text114 is waited for before head_right_text, which opens the panel.
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(10000) { shows(AddDevice.str(R.string.app_text114)) })
        click(R.id.head_right_text)
        assertTrue(AddDevice.screen(), AppHarness.waitFor { AddDevice.panel()?.appId == "mpaas_pid004" })
        // The index fragment is paused and resumed as on a return home, so its device list reloads
        // and must contain Duo.
        home.supportFragmentManager.fragments.filterIsInstance<IndexFragmentMivirix>().single().run { onPause(); onResume() } // back home
        val rows = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.device_list).adapter as IndexFragmentMivirix.MyAdapter
        assertTrue(rows.oList.any { it.deviceId == duo.deviceId })
    }

    @Test
    fun wifiProvisioningThroughTheHotspotNamesTheDeviceAndItsRoom() {
        AddDevice.start {
            addProduct("pid003", "Hot Plug", "01", typeCode = "Plug")
            rooms.add(JSONObject().fluentPut("room_id", 77).fluentPut("name", "Kitchen").fluentPut("_owner", uid))
        }
        val hot = StandInWifiDevice("hot0000001", "127.0.0.3", "pid003", shownIp = TcpConstant.HOTSPOT_ADDRESS).start()
        // Once configured, the device joins the server with key k and the token from the
        // configuration it received.
        hot.onConfigured = { state.joined(hot.did, hot.pid, "k", it.getString("token")) }
        AppHarness.lan.devices += hot
        TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS = "127.0.0.3"
        AddDevice.wifi("HomeNet")
        AddDevice.openHub()
        click(R.id.wifiBy_btn)
        next<AddDeviceGuideFragment>()
        click(R.id.add_device_guide_confirm)
        next<InputWifiPwdFragment>()
        AddDevice.type(R.id.input_wifi_pwd_wifi_pwd, "pw123456")
        click(R.id.confirm)
        val help = next<WifiConfigNetHelpFragment>()
        click(R.id.wifi_help_confirm)
        // The user went to the Wi-Fi settings and came back; the help page must then show its next
        // text.
        AddDevice.returnFromSettings(help)
        assertTrue(shows(AddDevice.str(R.string.wifi_help_fragment_next)))
        click(R.id.wifi_help_confirm)
        next<WifiConfigNetFragment>()
        // Up to 30 loops; each advances one looper second with 200 ms of real time until an
        // activity has been started, after which the remaining loops do nothing.
        repeat(30) { if (AddDevice.startedNext() == null) tick(1, 200) }
        // The password typed earlier must have reached the device in its configuration.
        assertEquals("pw123456", hot.configuration?.getString("pwd"))
        next<ConfigNetSuccessFragment>()
        click(R.id.config_net_success_set_name_layout)
        AddDevice.type(R.id.edit_dialog_input, "Hall plug")
        click(R.id.edit_dialog_right)
        // Kitchen is room 77, seeded above with Ann as owner.
        clickText("Kitchen")
        click(R.id.finish)
        // The name and room are checked on the server, then the product's panel mpaas_pid003 must
        // start.
        assertTrue(AddDevice.screen(), AppHarness.waitFor { device("hot0000001")?.getString("device_name") == "Hall plug" })
        assertEquals(77, device("hot0000001")!!.getIntValue("room_id"))
        assertTrue(AddDevice.screen(), AppHarness.waitFor { MPNebula.getStartedApps().lastOrNull() == "mpaas_pid003" })
    }

    /** A product with no themes: finishing the Wi-Fi flow keeps the device without a theme, not the text "null". */
    @Test
    fun wifiProvisioningOfAProductWithoutThemesSetsNoTheme() {
        // no "mpass" at all: the stand-in server takes the first entry of a list it has, so an empty one would break it
        AddDevice.start { addProduct("pid003", "Hot Plug", "01", typeCode = "Plug").remove("mpass") }
        val hot = StandInWifiDevice("hot0000001", "127.0.0.3", "pid003", shownIp = TcpConstant.HOTSPOT_ADDRESS).start()
        hot.onConfigured = { state.joined(hot.did, hot.pid, "k", it.getString("token")) }
        AppHarness.lan.devices += hot
        TcpConstant.WIFI_CONFIG_NET_TCP_ADDRESS = "127.0.0.3"
        AddDevice.wifi("HomeNet")
        AddDevice.openHub()
        click(R.id.wifiBy_btn)
        next<AddDeviceGuideFragment>()
        click(R.id.add_device_guide_confirm)
        next<InputWifiPwdFragment>()
        AddDevice.type(R.id.input_wifi_pwd_wifi_pwd, "pw123456")
        click(R.id.confirm)
        val help = next<WifiConfigNetHelpFragment>()
        click(R.id.wifi_help_confirm)
        AddDevice.returnFromSettings(help)
        click(R.id.wifi_help_confirm)
        next<WifiConfigNetFragment>()
        repeat(30) { if (AddDevice.startedNext() == null) tick(1, 200) }
        next<ConfigNetSuccessFragment>()
        click(R.id.finish)
        // Waits for the app_text153 toast that finishing shows; the device must then have no
        // mpass_url at all.
        assertTrue(AddDevice.screen(), AppHarness.waitFor { ShadowToast.showedToast(AddDevice.str(R.string.app_text153)) })
        assertEquals("theme kept by the server", null, device("hot0000001")!!["mpass_url"])
    }
}
