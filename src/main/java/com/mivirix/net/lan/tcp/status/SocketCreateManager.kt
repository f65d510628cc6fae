package com.mivirix.net.lan.tcp.status

import java.net.Socket

/** Hears each socket TcpSocketManage opens: (address, port, socket). */
object SocketCreateManager {
    val mListener: MutableList<(String, Int, Socket) -> Unit> = java.util.concurrent.CopyOnWriteArrayList()
}
