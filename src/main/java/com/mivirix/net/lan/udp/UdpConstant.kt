package com.mivirix.net.lan.udp

import com.mivirix.common.BuildConfig

object UdpConstant {
    val UDP_BOARDCAST_ADDRESS = "255.255.255.255"
    val UDP_BOARDCAST_PORT: Int = BuildConfig.UDP_BOARDCAST_PORT
}
