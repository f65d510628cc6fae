package com.mivirix.net.device.abs

/**
 * How a device is reached. The server and the BLE scan record name it by a code: "01" Wi-Fi, "02" BLE,
 * "03" Wi-Fi and BLE, "04" a Zigbee sub-device (reached through its Wi-Fi gateway), "05" 2.4G.
 */
enum class DeviceNetType {
    BLE, WIFI, WIFI_BLE, G24;

    companion object {
        /** The type for a code, with or without its leading zero; null for an unknown code. */
        fun switch(code: String?): DeviceNetType? = when (code?.trim()?.removePrefix("0")) {
            "1", "4" -> WIFI
            "2" -> BLE
            "3" -> WIFI_BLE
            "5" -> G24
            else -> null
        }

        fun toStr(type: DeviceNetType?): String? = when (type) {
            WIFI -> "01"
            BLE -> "02"
            WIFI_BLE -> "03"
            G24 -> "05"
            null -> null
        }
    }
}
