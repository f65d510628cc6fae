package com.mivirix.common.utils.julio

/**
 * <p>CRC8 校验</p>
 * CRC-8 with polynomial x^8+x^2+x+1 (0x07), initial value 0, no reflection, no final xor.
 */
object CRC8Util {

    fun getCRC8(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x07) and 0xFF else (crc shl 1) and 0xFF
            }
        }
        return crc
    }

    /** The CRC8 of the bytes that [hex] spells, as two upper-case hex digits. */
    fun getCRC8FromHexStr(hex: String): String = Conversion.intToHexStr(getCRC8(Conversion.strHexToBytes(hex)), 2)
}
