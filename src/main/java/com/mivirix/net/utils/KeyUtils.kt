package com.mivirix.net.utils

import android.content.Context
import com.mivirix.common.utils.julio.Conversion
import com.mivirix.net.init.NetInitImpl
import java.security.SecureRandom

object KeyUtils {
    private val random = SecureRandom()
    private const val CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

    private fun randomKey(length: Int) = String(CharArray(length) { CHARS[random.nextInt(CHARS.length)] })

    /** The key a BLE device is bound with: 10 ASCII characters (its field in cmd 1). */
    fun createDeviceKey(): String = randomKey(10)

    /** The key a Wi-Fi and BLE device is bound with. */
    fun createWifiBleDeviceKey(): String = randomKey(10)

    /** This phone's id towards 2.4G devices: 4 bytes as hex, made once and kept. */
    fun create24GDeviceId(): String {
        val prefs = NetInitImpl.context.getSharedPreferences("net_keys", Context.MODE_PRIVATE)
        return prefs.getString("g24_id", null) ?: Conversion.bytes2StrHex(ByteArray(4).also { random.nextBytes(it) })
            .also { prefs.edit().putString("g24_id", it).apply() }
    }
}
