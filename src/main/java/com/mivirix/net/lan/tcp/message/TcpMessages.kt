package com.mivirix.net.lan.tcp.message

/** A line to send over TCP to [tcpAddress]:[tcpPort]; [sendSuccess] runs once it is written. */
abstract class TcpMessage(val data: String, val tcpAddress: String, val tcpPort: Int, val sn: String, val sendSuccess: (() -> Unit)?)

/** To a Wi-Fi device on the LAN (or on its config-net hotspot). */
class WifiTcpMessage(data: String, tcpAddress: String, tcpPort: Int, sn: String, sendSuccess: (() -> Unit)?) :
    TcpMessage(data, tcpAddress, tcpPort, sn, sendSuccess)

/** To the cloud relay. */
class NetTcpMessage(data: String, tcpAddress: String, tcpPort: Int, sn: String, sendSuccess: (() -> Unit)?) :
    TcpMessage(data, tcpAddress, tcpPort, sn, sendSuccess)

object TcpMessageBuilder {
    abstract class Builder<B : Builder<B>>(protected val data: String) {
        protected var address = ""
        protected var port = -1
        protected var success: (() -> Unit)? = null

        @Suppress("UNCHECKED_CAST")
        fun tcpAddress(address: String): B = apply { this.address = address } as B
        @Suppress("UNCHECKED_CAST")
        fun tcpPort(port: Int): B = apply { this.port = port } as B
        @Suppress("UNCHECKED_CAST")
        fun sendSuccess(success: () -> Unit): B = apply { this.success = success } as B
    }

    class WifiMessageBuilder(data: String) : Builder<WifiMessageBuilder>(data) {
        fun build(sn: String) = WifiTcpMessage(data, address, port, sn, success)
    }

    class NetMessageBuilder(data: String) : Builder<NetMessageBuilder>(data) {
        fun build(sn: String) = NetTcpMessage(data, address, port, sn, success)
    }
}
