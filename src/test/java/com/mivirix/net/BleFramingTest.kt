/*
 * Checks the BLE frame layer without any connection. A 40-byte command is split into frames by
 * BlePackage and fed back through BleAssemblyPkgParser. The parser must ask for more until the
 * last frame, reject a frame whose checksum is wrong, and reject a frame number that skips one.
 * The test then parses a scan record from StandInBleDevice and a cmd 2 reply.
 */
package com.mivirix.net

import com.mivirix.net.lan.ble.parser.BleAssemblyPkgParser
import com.mivirix.net.lan.ble.parser.BlePackageOrderConfusionExecption
import com.mivirix.net.lan.ble.parser.BleScanPkgParser
import com.mivirix.net.lan.ble.parser.CRC8VerifyException
import com.mivirix.net.lan.ble.parser.BleCmdResultBuildParser
import com.mivirix.net.lan.ble.pojo.BlePackage
import com.mivirix.stub.device.StandInBleDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The vendor framing (20-byte frames, CRC8, reassembly) and the scan and reply parsers. */
class BleFramingTest {

    private val command = "01" + "ab".repeat(39) // 40 bytes: three frames

    @Test
    fun multiPacketReplyIsReassembled() {
        val pkgs = BlePackage.reqCmdToPkg(command)
        assertEquals(listOf("00", "01", "82"), pkgs.map { it.pkgSn })
        val parser = BleAssemblyPkgParser()
        val more = pkgs.map { parser.hasNext(BlePackage.respDataToPkg(it.toHexCmd())) }
        assertEquals(listOf(true, true, false), more)
        assertTrue(parser.getData().startsWith(command))
    }

    @Test(expected = CRC8VerifyException::class)
    fun frameWithBadCrcIsRejected() {
        val frame = BlePackage.reqCmdToPkg("0201").single().toHexCmd()
        // Replaces the last byte of the frame, which the test treats as the checksum, with 00 or
        // 01, whichever differs from it. The frame keeps its length and only the check fails.
        val bad = frame.dropLast(2) + if (frame.endsWith("00")) "01" else "00"
        BleAssemblyPkgParser().hasNext(BlePackage.respDataToPkg(bad))
    }

    @Test(expected = BlePackageOrderConfusionExecption::class)
    fun packetCountThatDoesNotMatchIsRejected() {
        val pkgs = BlePackage.reqCmdToPkg(command)
        val parser = BleAssemblyPkgParser()
        parser.hasNext(BlePackage.respDataToPkg(pkgs[0].toHexCmd()))
        parser.hasNext(BlePackage.respDataToPkg(pkgs[2].toHexCmd())) // frame 1 lost
    }

    @Test
    fun scanRecordAndAttributeRepliesAreParsed() {
        val device = StandInBleDevice("0011223344aabbccddee", "pid001")
        val scan = BleScanPkgParser.parse(device.scanRecord)!!
        assertEquals("0011223344aabbccddee", scan.deviceId)
        assertEquals("pid001", scan.productId)
        assertEquals("01", scan.deviceProtocol)
        assertFalse(scan.isBind)
        // The address is expected to be the last six bytes of the id in reverse order, upper case
        // and joined by colons, so ...44aabbccddee gives EE:DD:CC:BB:AA:44.
        assertEquals("EE:DD:CC:BB:AA:44", device.address)
        // 02|02|01|FF (attr 1 = 255), 02|03|04|2C01 (attr 4 = 300, little-endian)
        assertEquals(mapOf("1" to 255, "4" to 300), BleCmdResultBuildParser.getCmd2_3_10Result("020201FF0203042C01", "01"))
    }
}
