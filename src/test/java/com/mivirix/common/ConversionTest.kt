/*
 * Pins Conversion's hex helpers and CRC8Util's CRC-8 with fixed values. It covers hex and byte
 * round trips in upper case, width adjustment that pads or cuts, little-endian integer forms, and
 * CRC check values.
 */
package com.mivirix.common

import com.mivirix.common.utils.julio.CRC8Util
import com.mivirix.common.utils.julio.Conversion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversionTest {

    @Test
    fun hexAndBytesRoundTrip() {
        val bytes = byteArrayOf(0x00, 0x7F, 0x80.toByte(), 0xFF.toByte())
        assertEquals("007F80FF", Conversion.bytes2StrHex(bytes))
        assertArrayEquals(bytes, Conversion.strHexToBytes("007F80FF"))
        assertEquals("AB", Conversion.strHexToStr(Conversion.strToStrHex("AB")))
        assertEquals("4142", Conversion.strToStrHex("AB"))
        assertEquals(255, Conversion.byteStrToInt("ff"))
    }

    @Test
    fun widthsPadAndCut() {
        assertEquals("0A", Conversion.intToHexStr(10, 2))
        assertEquals("0001E240", Conversion.intToHexStr(123456, 8))
        // Fitting 0x1234 into two digits keeps the low byte 34, so an integer that is too wide
        // loses its leading digits.
        assertEquals("34", Conversion.intToHexStr(0x1234, 2))
        // Padding goes on the right by default ("6162" to 10 digits gains six zeros) and on the
        // left with false. A string that is too long keeps its first digits, so "123456" becomes
        // "1234", the opposite end from intToHexStr.
        assertEquals("6162000000", Conversion.adjustWidthBaseStr("6162", 10))
        assertEquals("0001", Conversion.adjustWidthBaseStr("1", 4, false))
        assertEquals("1234", Conversion.adjustWidthBaseStr("123456", 4))
    }

    @Test
    fun littleEndianForms() {
        // 123456 is 0x0001E240, and its four bytes in reverse order give 40 E2 01 00.
        assertEquals("40E20100", Conversion.intToHexStrLit(123456, 8))
        assertEquals("3412", Conversion.intToHexStrLit(0x1234, 4))
        assertEquals(123456, Conversion.litStrHexToInt("40E20100"))
        assertEquals(0x1234, Conversion.litStrHexToInt(Conversion.intToHexStrLit(0x1234, 4)))
    }

    @Test
    fun crc8CheckValues() {
        // CRC-8, polynomial 0x07: the standard check value of "123456789" is 0xF4,
        // and one byte 0x01 shifts out to the polynomial itself.
        assertEquals("F4", CRC8Util.getCRC8FromHexStr(Conversion.strToStrHex("123456789")))
        assertEquals("07", CRC8Util.getCRC8FromHexStr("01"))
        assertEquals("00", CRC8Util.getCRC8FromHexStr(""))
    }
}
