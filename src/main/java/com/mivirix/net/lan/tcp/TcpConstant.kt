package com.mivirix.net.lan.tcp

import com.mivirix.common.BuildConfig

object TcpConstant {
    /** The address a device has on its own hotspot while it is configured. */
    const val HOTSPOT_ADDRESS = "192.168.4.1"

    /**
     * Where the config-net messages go: the hotspot, unless the setting (system property
     * "net.hotspot.address", or this field) points elsewhere, e.g. at a loopback stand-in device.
     */
    @JvmStatic
    var WIFI_CONFIG_NET_TCP_ADDRESS: String = System.getProperty("net.hotspot.address") ?: HOTSPOT_ADDRESS
    val WIFI_CONFIG_NET_TCP_PORT: Int = BuildConfig.WIFI_TCP_PORT

    /** [ip], or for the hotspot the address its setting names. */
    fun resolve(ip: String): String = if (ip == HOTSPOT_ADDRESS) WIFI_CONFIG_NET_TCP_ADDRESS else ip
}
