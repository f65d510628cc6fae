package com.mivirix.app.adddevice

import app.oupespower.app.R
import cn.com.heaton.blelibrary.ble.Ble
import com.mivirix.app.AppHarness
import com.mivirix.app.adddevice.AddDevice.click
import com.mivirix.app.adddevice.AddDevice.next
import com.mivirix.app.adddevice.AddDevice.shows
import com.mivirix.app.adddevice.AddDevice.str
import com.mivirix.app.adddevice.AddDevice.tick
import com.mivirix.app.lib.utils.SkipUtils
import com.mivirix.app.ui.page.device.ble.BleConfigNet2Fragment
import com.mivirix.app.ui.page.device.wifi.InputWifiPwdFragment
import com.mivirix.app.ui.page.device.wifi.WifiConfigNetFail2Fragment
import com.mivirix.app.ui.page.device.wifi.WifiConfigNetFragment
import com.mivirix.app.ui.page.device.wifi.WifiConfigNetHelpFragment
import com.mivirix.app.ui.WifiInfo
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.device.impl.SingleBleDevice
import com.mivirix.net.lan.ble.parser.BleAssemblyPkgParser
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.pojo.BlePackage
import com.mivirix.stub.device.StandInBleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the add-device jobs rest on: the cmd 1 frames, the Wi-Fi checks, the time limits, the failure rows. */
@RunWith(RobolectricTestRunner::class)
class AddDeviceRulesTest {
    @After
    fun tearDown() {
        if (AddDevice.started) AppHarness.stopStandIns()
        AddDevice.started = false
    }

    @Test
    fun cmd1CarriesNetworkKeyTokenAndDomainInCheckedFrames() {
        // The full command is 165 bytes (330 hex chars). The SSID's hex starts right after the
        // 4-char head. The MAC, with its colons dropped, sits 196 hex chars (98 bytes) in, past a
        // 32-byte and a 64-byte field.
        val cmd = SingleBleDevice().getBleToDeviceSendConfigNetInfoCmd1("tok", "HomeNet", "pw", "11:22:33:44:55:66", 0, 0, "key1", "api")
        assertEquals("01A3", cmd.take(4).uppercase())
        assertEquals(Conversion.strToStrHex("HomeNet"), cmd.substring(4, 18))
        assertEquals("112233445566", cmd.substring(4 + 64 + 128, 4 + 64 + 128 + 12))
        assertEquals(165 * 2, cmd.length)
        // Leaving out the Wi-Fi arguments gives a shorter, 155-byte command whose first field is
        // 32 bytes of 02.
        val bleOnly = SingleBleDevice().getBleToDeviceSendConfigNetInfoCmd1("tok", deviceKey = "k")
        assertEquals("0199" + "02".repeat(32), bleOnly.take(68).uppercase())
        assertEquals(155 * 2, bleOnly.length)
        // Each frame is exactly 20 bytes, so the 165 bytes take 10 frames once framing is added.
        val frames = BlePackage.reqCmdToPkg(cmd)
        assertEquals(10, frames.size)
        val parser = BleAssemblyPkgParser()
        frames.forEachIndexed { i, f ->
            val bytes = f.toHexCmdToBytes()
            assertEquals(20, bytes.size)
            // hasNext stays true for frames 0 to 8 and turns false only on the tenth, when
            // assembly is complete.
            assertEquals(i == frames.size - 1, parser.hasNext(BlePackage.respDataToPkg(Conversion.bytes2StrHex(bytes))).not())
        }
        // startsWith rather than equals, because the assembled data may run past the command.
        assertTrue(parser.getData().uppercase().startsWith(cmd.uppercase()))
        // Changing the last byte of a frame makes the parser throw, so the frame's contents are
        // checked.
        val bad = frames[0].toHexCmdToBytes().also { it[19] = (it[19] + 1).toByte() }
        assertTrue(runCatching { BleAssemblyPkgParser().hasNext(BlePackage.respDataToPkg(Conversion.bytes2StrHex(bad))) }.isFailure)
    }

    @Test
    fun wifiPageChecksWifiTheBandAndThePassword() {
        AddDevice.start()
        // With no Wi-Fi, the name typed by hand is refused and app_text133 is shown.
        AddDevice.wifi(null)
        SkipUtils.skip(InputWifiPwdFragment())
        next<InputWifiPwdFragment>()
        AddDevice.type(R.id.input_wifi_pwd_wifi_name, "HomeNet")
        click(R.id.confirm)
        assertTrue(AddDevice.screen(), shows(str(R.string.app_text133)))
        AddDevice.back()
        // There are three rejected inputs. The 5180 MHz case is a 5 GHz channel with a valid
        // password. The 2412 MHz cases are 2.4 GHz, one with an empty password and one with a
        // space in the password.
        for ((mhz, pwd, warning) in listOf(Triple(5180, "pw123456", R.string.app_text582), Triple(2412, "", R.string.app_text140),
            Triple(2412, "pw 1234", R.string.app_text144))) {
            AddDevice.wifi("HomeNet", mhz)
            SkipUtils.skip(InputWifiPwdFragment())
            next<InputWifiPwdFragment>()
            AddDevice.type(R.id.input_wifi_pwd_wifi_pwd, pwd)
            click(R.id.confirm)
            assertTrue("$mhz '$pwd' " + AddDevice.screen(), shows(str(warning)))
            // A rejected input must not start the next page.
            assertEquals(null, AddDevice.startedNext())
            // The top-right button opens the help page. Two backs then return to the network
            // choice for the next case.
            click(R.id.temple_right_btn)
            next<WifiConfigNetHelpFragment>()
            AddDevice.back()
            AddDevice.back()
        }
    }

    @Test
    fun configurationsEndAtTheTimeLimit() {
        AddDevice.start()
        AddDevice.wifi("HomeNet")
        SkipUtils.skip(WifiConfigNetFragment(WifiInfo("HomeNet", "", "pw123456")))
        next<WifiConfigNetFragment>()
        // The Wi-Fi setup page gives up and turns to its failure page by the 121st tick.
        tick(121, 5)
        next<WifiConfigNetFail2Fragment>()

        // Emptying the air means the BLE device below never answers, so its setup can end only at
        // the time limit.
        AddDevice.air().clear()
        val absent = BleScanPkgParser.parse(StandInBleDevice("3333333333aabbccdd03", "pid001").scanRecord)!!
            .apply { deviceMacByAndroid = "03:DD:CC:BB:AA:33" }
        SkipUtils.skip(BleConfigNet2Fragment(listOf(absent)))
        next<BleConfigNet2Fragment>()
        tick(119, 5)
        // The BLE limit falls between the 119th and 121st tick. The failure text appears only
        // after the last two ticks, and the device is then reported in a hidePoints row of type 2.
        assertFalse(shows(str(R.string.app_text718)))
        tick(2, 5)
        assertTrue(shows(str(R.string.app_text718)))
        assertTrue(AddDevice.screen(), AppHarness.waitFor { AddDevice.state.hidePoints.any { it["type"] == "2" && it.getString("infos").contains("3333333333aabbccdd03") } })
    }

    @Test
    fun aDeviceThatRefusesShowsItsFailureRow() {
        AddDevice.start { addProduct("pid004", "Duo Lamp", "03", typeCode = "Light") }
        // Status 237 is the refusal that getFailTip maps to app_text716. The same code appears
        // between colons in the reported infos.
        val refuser = StandInBleDevice("4444444444aabbccdd04", "pid004", netType = "03").apply { configStatus = 237 }
        Ble.addPeripheral(refuser)
        val parse = BleScanPkgParser.parse(refuser.scanRecord)!!.apply { deviceMacByAndroid = refuser.address }
        SkipUtils.skip(BleConfigNet2Fragment(listOf(parse), WifiInfo("HomeNet", "", "pw123456")))
        next<BleConfigNet2Fragment>()
        assertTrue(AddDevice.screen(), AddDevice.waitTicking(30000) { shows(str(R.string.app_text716)) })
        assertTrue(AddDevice.screen(), AppHarness.waitFor { AddDevice.state.hidePoints.any { it.getString("infos").contains(":237:") } })
    }

    @Test
    fun failureRowsNameTheDevicesStatusCode() {
        AddDevice.start()
        val page = BleConfigNet2Fragment(emptyList())
        // Statuses 221 and 236 share one text. A code with no text of its own gives the "Unknown
        // Status Code:" fallback, even when it is listed, as 12 is. Null gives the general failure
        // text.
        assertEquals(str(R.string.app_text716), page.getFailTip(237))
        assertEquals(str(R.string.app_text717), page.getFailTip(221))
        assertEquals(str(R.string.app_text717), page.getFailTip(236))
        assertEquals(str(R.string.app_text715), page.getFailTip(238))
        assertEquals("Unknown Status Code:12", page.getFailTip(12))
        assertEquals(str(R.string.config_net_fail_fragment_text2), page.getFailTip(null))
        assertEquals(listOf(12, 13, 255, 254, 238, 237, 236, 223, 222, 221), page.failStatusCode.toList())
    }
}
