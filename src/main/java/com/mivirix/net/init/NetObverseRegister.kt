package com.mivirix.net.init

import com.mivirix.common.deamon.AppDeamon
import com.mivirix.net.lan.tcp.TcpReader
import com.mivirix.net.lan.tcp.TcpSocketManage
import com.mivirix.net.lan.udp.WifiUdpServer

/** Starts what watches the network: the readers of the TCP links and the daemon's checkers of the socket pool and the LAN search. */
object NetObverseRegister {
    private var registered = false

    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        TcpReader.install()
        AppDeamon.registerChecker(TcpSocketManage)
        AppDeamon.registerChecker(WifiUdpServer.get())
    }
}
