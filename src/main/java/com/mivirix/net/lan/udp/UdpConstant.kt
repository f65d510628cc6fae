package com.mivirix.net.lan.udp

import com.mivirix.common.BuildConfig

object UdpConstant {
    /**
     * Where LAN searches are sent: the broadcast address, unless the setting (system property
     * "net.udp.broadcast", or this field) points elsewhere, e.g. at a loopback stand-in network.
     */
    var UDP_BOARDCAST_ADDRESS = System.getProperty("net.udp.broadcast") ?: "255.255.255.255"
    val UDP_BOARDCAST_PORT: Int = BuildConfig.UDP_BOARDCAST_PORT
}
