// Stand-in for Android-OAID's DeviceID (com.github.gzuliyujiang.oaid). No advertising-id service is
// reachable, so there is no client id; the pseudo id is made from the build's fields.
package com.github.gzuliyujiang.oaid

import android.os.Build
import java.util.UUID

object DeviceID {
    @JvmStatic
    fun getClientId(): String = ""

    @JvmStatic
    fun getPseudoID(): String {
        val seed = listOf(Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT).joinToString("")
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString().replace("-", "")
    }
}
