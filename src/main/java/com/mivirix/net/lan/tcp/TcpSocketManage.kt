/*
 * Keeps a pool of TCP sockets keyed by "ip:port" and held through soft references, so the JVM may
 * reclaim idle ones under memory pressure. getSocket checks the address and network state, then
 * reuses, reconnects or creates a socket, and reports the outcome through callbacks rather than a
 * return value. Each newly created socket is passed to the listeners in SocketCreateManager. A
 * network listener registered at initialization empties the pool on a network-type change or loss
 * of internet, and the daemon check prunes dead entries.
 */
package com.mivirix.net.lan.tcp

import com.mivirix.common.Config
import com.mivirix.common.deamon.IChecker
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.state.manage.net.NetType
import com.mivirix.common.utils.TextUtils
import com.mivirix.net.lan.tcp.status.SocketCreateManager
import com.mivirix.net.utils.IpUtils
import java.lang.ref.SoftReference
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

object TcpSocketManage : IChecker {
    init {
        // Drop all pooled connections whenever the network type changes or internet is lost
        NetStatusManager.addListener { old: NetType, new: NetType, isEnableInternet: Boolean ->
            if (old != new || !isEnableInternet) {
                releaseConnectPool()
            }
        }
    }

    /**
     * Values are SoftReferences, so get() can return null after garbage collection while the key
     * remains; every reader here treats a null referent like a missing entry.
     */
    private val socketPool by lazy {
        ConcurrentHashMap<String, SoftReference<Socket>>()
    }

    fun getEnableSocket(
        ipAdress: String,
        port: Int,
        getSuccess: (Socket) -> Unit,
        getFail: (Exception) -> Unit = {},
    ) {
        // Public addresses go through getSocket, which may open a connection; other addresses are
        // only looked up in the pool.
        if(IpUtils.isPublicIp(ipAdress)){
            getSocket(ipAdress,port,getSuccess,getFail)
        }else{
            socketPool[ipAdress+":"+port]?.get()?.let {
                if(it.isConnected){
                    getSuccess(it)
                }else{
                    getFail(IllegalStateException("没有这个socket:${ipAdress} $port"))
                }
            }
        }
    }

    /**
     *@param  getSuccess socket 获取成功
     *@param  getFail socket 获取失败
     *@param reConnectTimeout 重连超时设置
     * */
    fun getSocket(
        ipAdress: String,
        port: Int,
        getSuccess: (Socket) -> Unit,
        getFail: (Exception) -> Unit = {},
        reConnectTimeout: Int = Config.TCP_GLOAL_CONNECT_TIMEOUT
    ) {
        // An invalid address or a port of zero or less goes to the final else and fails without
        // touching the pool.
        if (TextUtils.ipCheck(ipAdress) && port>0) {
            // Private addresses need WiFi and public addresses need internet; an address that is
            // neither passes both checks and, with nothing pooled, fails in the null branch below.
            if (IpUtils.isPrivateIp(ipAdress) && (NetStatusManager.netType != NetType.WIFI)) {
                getFail(
                    IllegalArgumentException(
                        "非wifi状态,无法获得局域网socket" +
                                ":ipAddress:$ipAdress" +
                                " port:${port}"
                    )
                )
                return
            }
            if (IpUtils.isPublicIp(ipAdress) && !NetStatusManager.isEnableToInternet) {
                getFail(
                    IllegalArgumentException(
                        "设备未联网,无法获得internet socket" +
                                ":ipAddress:$ipAdress" +
                                " port:${port}"
                    )
                )
                return
            }
            val key = ipAdress + ":" + port
            try {
                var socket = socketPool[key]?.get()
                // An open pooled socket that is connected is returned unchanged; one that is open
                // but not connected is reconnected in place, bounded by reConnectTimeout.
                if (socket != null && !socket.isClosed) {
                    if (!socket.isConnected) {
                        socket.connect(
                            InetSocketAddress(
                                ipAdress,
                                port
                            ), reConnectTimeout
                        )
                        val currentTime = System.currentTimeMillis()
                        var isConnect = false
                        while (System.currentTimeMillis() - currentTime < reConnectTimeout) {
                            if (socket.isConnected) {
                                isConnect = true
                                break
                            }
                        }
                        // The old socket is closed and replaced, and getNewSocket may return null
                        // here, which the null check below turns into a failure.
                        if (!isConnect) {
                            socket.close()
                            socket = getNewSocket(ipAdress, port)
                            socketPool[key] = SoftReference( socket)
                        } else {
                            socketPool[key] = SoftReference(socket)
                        }
                    }
                } else {
                    // A missing, collected or closed entry is replaced by a new socket, which the
                    // Socket constructor connects immediately.
                    socket = getNewSocket(ipAdress, port)
                    if (socket == null) {
                        socketPool.remove(key)
                        getFail(IllegalStateException("创建的新socket是空的: address->$ipAdress port:$port"))
                        return
                    }
                    socketPool[key] = SoftReference(socket)
                }
                if (socket != null) {
                    getSuccess(socket)
                } else {
                    socketPool.remove(key)
                    getFail(IllegalStateException("获取的socket为空 ipAddress:$ipAdress port:$port"))
                }
            } catch (e: Exception) {
                // Any exception, including one from connecting, removes the key so the next call
                // starts from a new socket.
                socketPool.remove(key)
                getFail(e)
            }
        }else{
            getFail(IllegalArgumentException("ip地址或者端口违法:${ipAdress} $port"))
        }
    }

    fun releaseConnectPool() {
        // ConcurrentHashMap iteration is weakly consistent, so removing entries inside the loop is
        // allowed.
        for (entry in socketPool) {
            releaseConnect(entry.key)
            socketPool.remove(entry.key)
        }
    }

    fun releaseConnect(key: String) {
        socketPool[key]?.get()?.let {
            // Drops the socket's buffer, which bufferMap keys by hashCode, before closing it.
            bufferMap.remove(it.hashCode())
            it.close()
        }
        socketPool.remove(key)
    }

    private fun getNewSocket(ipAddress: String, port: Int): Socket? {
        return when {
            (IpUtils.isPublicIp(ipAddress) && NetStatusManager.isEnableToInternet) -> {
                Socket(ipAddress, port)
            }
            (IpUtils.isPrivateIp(ipAddress) && NetStatusManager.netType == NetType.WIFI) -> {
                Socket(ipAddress,port)
            }
            else -> {
                null
            }
        }?.apply {
            // Each listener's exception is printed and swallowed, so the others still run and the
            // socket is still returned.
            SocketCreateManager.mListener.forEach { function ->
                try {
                    function.invoke(ipAddress, port, this)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onAppDeamonCheck() = check()

    fun check() {
        // Serializes concurrent check runs only; the other methods here do not take this lock.
        synchronized(TcpSocketManage::class) {
            for (entry in socketPool) {
                if (entry.value == null) {
                    socketPool.remove(entry.key)
                    continue
                }
                val socket = entry.value.get()
                // Removes entries whose referent was collected, is not connected, or is closed,
                // closing the socket first if it is still reachable.
                if (socket?.isConnected != true || socket.isClosed) {
                    entry.value?.get()?.close()
                    socketPool.remove(entry.key)
                }
            }
        }
    }


}
