package com.mivirix.common.utils.julio

/**
 * <p>进制转换</p>
 * Hex strings are upper case, two characters a byte. "Lit" forms are little-endian.
 */
object Conversion {

    fun bytes2StrHex(bytes: ByteArray?): String =
        bytes?.joinToString("") { "%02X".format(it.toInt() and 0xFF) } ?: ""

    fun strHexToBytes(hex: String?): ByteArray {
        val s = hex ?: return ByteArray(0)
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun hexStringToBytes(hex: String?): ByteArray = strHexToBytes(hex)

    /** One or more hex digits, big-endian, to their value. */
    fun byteStrToInt(hex: String): Int = hex.toInt(16)

    /** Hex of bytes to the text they spell (UTF-8). */
    fun strHexToStr(hex: String): String = String(strHexToBytes(hex))

    /** Text to the hex of its UTF-8 bytes. */
    fun strToStrHex(text: String): String = bytes2StrHex(text.toByteArray())

    /** [value] as [width] hex digits, big-endian, left-padded with zeros (the low digits kept). */
    fun intToHexStr(value: Int, width: Int): String =
        adjustWidthBaseStr(Integer.toHexString(value).uppercase(), width, false)

    /** [value] as [width] hex digits, little-endian (low byte first). */
    fun intToHexStrLit(value: Int, width: Int): String {
        val big = intToHexStr(value, width)
        return (big.length - 2 downTo 0 step 2).joinToString("") { big.substring(it, it + 2) }
    }

    /** Little-endian hex (low byte first) to its value. */
    fun litStrHexToInt(hex: String): Int {
        var value = 0
        for (i in hex.length - 2 downTo 0 step 2) value = (value shl 8) or hex.substring(i, i + 2).toInt(16)
        return value
    }

    /**
     * Pads [str] with '0' to [width] characters, on the right when [padRight], else on the left;
     * a longer string keeps its first (padRight) or last [width] characters.
     */
    fun adjustWidthBaseStr(str: String, width: Int, padRight: Boolean = true): String = when {
        str.length == width -> str
        str.length > width -> if (padRight) str.substring(0, width) else str.substring(str.length - width)
        padRight -> str.padEnd(width, '0')
        else -> str.padStart(width, '0')
    }
}
