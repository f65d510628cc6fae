/*
 * Runs a LAN device search over UDP: one background thread owns a DatagramSocket, sends a JSON
 * search broadcast from it, and turns each reply into a UdpDeviceInfo. Replies are passed as raw
 * text to registered listeners, cached by device id and by IP, and copied onto matching
 * TcpLocalhostAction devices. startSearchDevices opens a five-second window: it wakes the thread
 * through the lock and condition, and schedules stopSearchDevices, which closes the socket. After
 * a window ends, the thread parks on the condition until the next search. A network change clears
 * both caches and, on Wi-Fi, starts a fresh search.
 */
package com.mivirix.net.lan.udp

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.BuildConfig
import com.mivirix.common.Config
import com.mivirix.common.deamon.IChecker
import com.mivirix.common.state.manage.net.NetStatusManager
import com.mivirix.common.state.manage.net.NetType
import com.mivirix.common.utils.BgHandler
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.TcpLocalhostAction
import com.mivirix.net.lan.udp.pojo.UdpDeviceInfo
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class WifiUdpServer: Thread(), IChecker {
    companion object {
        private var mInstance:WifiUdpServer? = null
        /**
         * Lazily creates the single shared instance; the inner null check stops two callers racing
         * past the first check from building two servers.
         */
        fun get():WifiUdpServer {
            if (mInstance == null) {
                synchronized(WifiUdpServer::class.java) {
                    if(mInstance == null) {
                        mInstance = WifiUdpServer()
                    }
                }
            }
            return mInstance!!
        }
        internal var UDP_SERVER_TAG = "-->UDPServer"

        private val UDP_HOST_NAME get() = UdpConstant.UDP_BOARDCAST_ADDRESS
        private val UDP_PORT = UdpConstant.UDP_BOARDCAST_PORT
    }
    private var stopTime = 0L
    private var searchPending = false
    init {
        // Any network change ends the current receive loop and drops cached devices, because
        // addresses found on the old network no longer apply. On Wi-Fi, 0..15 is inclusive, so 16
        // extra broadcasts are queued after the search starts.
        NetStatusManager.addListener { _, netType, isWifi ->
            isRunUdpServer = false
            udpServer?.close()
            udpWifiDeviceById.clear()
            udpWifiDeviceByIp.clear()
            if (netType == NetType.WIFI) {
                startSearchDevices()
                for (i in 0.. 15) {
                    sendBroadcast()
                }
            }
        }
    }
    private val bgHandler by lazy {
        BgHandler.newHandler
    }
    private var isRunUdpServer = true
    internal var udpServer: DatagramSocket?=null
    internal var bytes =ByteArray(2048)
    internal var udpWifiDeviceById:MutableMap<String,UdpDeviceInfo> = mutableMapOf()
    internal var udpWifiDeviceByIp:MutableMap<String,UdpDeviceInfo> = mutableMapOf()
    //一个可重入的互斥锁，Lock 的使用比 synchronized
    // 定义同步方法或者同步代码块要稍微繁琐一点，需要显式地获取和释放锁，这对锁的管理提出了更
    //深层次的要求，使用不当甚至会导致死锁。
    private val udpServerLock: ReentrantLock by lazy {
        ReentrantLock()
    }
    //  condition.await() 方法会使当前线程等待,同时会释放锁, 当其他线程调用 condition.signal() 或
    //者 condition.signalAll()方法时， 线程会重新获得锁并继续执行。 或者当线程被中断时， 也能跳
    //出等待
    private val condition = udpServerLock.newCondition()
    /**
     * Each outer pass opens a fresh socket on an ephemeral port, receives until the search window
     * closes or the socket fails, and then waits for the next searchPending signal.
     */
    override fun run() {
        while (true) {
            try {
                udpServerLock.lock()
                val packet = DatagramPacket(bytes, bytes.size)
                if (udpServer!=null&&udpServer?.isClosed==false){
                    udpServer?.close()
                }
                // sendBroadcast sends from this same socket, so device replies come back to the
                // port this loop is reading.
                udpServer = DatagramSocket()
                udpServerLock.unlock()
                loopSa@ while (isRunUdpServer) {
                    try {
                        udpServer?.receive(packet)
                        // The packet is read from the whole buffer, and only the text before the
                        // message tail separator is kept as the message.
                        val data = String(bytes).split(Config.MESSAGE_TAIL_SEPARATE)[0]
                        try {
                            callListener(data)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            // A reply is expected to carry the device fields under "msg". A reply
                            // that fails to parse is still delivered to listeners, because the
                            // listener call above runs first.
                            val deviceInfo: UdpDeviceInfo = JSONObject.parseObject(data).getJSONObject("msg")
                                .toJavaObject(UdpDeviceInfo::class.java)
                            udpWifiDeviceById[deviceInfo.did]=deviceInfo
                            udpWifiDeviceByIp[deviceInfo.ip]=deviceInfo
                            attachToDevice(deviceInfo)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The deadline is only checked after a packet arrives. For example, a
                        // search started at t=1000 gets stopTime 6000, and a reply at 6200 ends
                        // the loop. If no packet comes, the scheduled stopSearchDevices closes the
                        // socket, receive throws, and the catch below breaks out.
                        if (System.currentTimeMillis()>stopTime){
                            stopTime = 0L
                            isRunUdpServer = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        udpServer?.close()
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                //死锁的发生，可能是因为线程在获取锁之后，没有正确地释放锁，导致其他线程无法获取到锁，从而导致线程阻塞在那里，无法继续执行。
                if (!udpServerLock.isHeldByCurrentThread) {
                    udpServerLock.lock();
                }
                // The loop guards against spurious wakeups; only handCheck sets searchPending to
                // true. Resetting it afterwards makes each signal start exactly one new receive
                // session.
                while (!searchPending) {
                    condition.await();// 等待下一次搜索时被唤醒
                }
                searchPending = false
                udpServerLock.unlock()
            }
        }
    }
    private fun attachToDevice(udpDeviceInfo: UdpDeviceInfo){
        // Gives a locally reachable device the LAN IP from the reply and the build's Wi-Fi TCP
        // port, and sets checkOnline to 1.
        DeviceManage.findDeviceById(udpDeviceInfo.did).let {
            if (it is TcpLocalhostAction){
                it.localhostTcpIpAddress = udpDeviceInfo.ip
                it.localhostTcpPort = BuildConfig.WIFI_TCP_PORT
                (it as TcpLocalhostAction).checkOnline = 1
            }
        }
    }
    internal var mListener: MutableList<(String)->Unit> = CopyOnWriteArrayList()
    /**
     * When a Lifecycle is given, the listener is removed automatically on ON_DESTROY. The
     * CopyOnWriteArrayList lets it be removed while callListener is iterating.
     */
    fun addBroadcastListener(lifecycle:Lifecycle?=null, listener:(String)->Unit){
        mListener.add(listener)
        lifecycle?.addObserver(object : LifecycleEventObserver{
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event==Lifecycle.Event.ON_DESTROY){
                    rmBroadcastListener(listener)
                }
            }
        })
    }
    fun rmBroadcastListener(listener:(String)->Unit){
        mListener.remove(listener)
    }
    private fun callListener(data: String){
        mListener.forEach {
            it.invoke(data)
        }
    }
    override fun onAppDeamonCheck() {
        //nothing
    }

    fun sendBroadcast() {
        // The send runs on the shared background handler. It is skipped if the receive thread has
        // not yet opened a socket or the socket is already closed.
        BgHandler.handler.post(Runnable {
            try {
                val msg = """
                {"cmd":0,"pv":0,"sn":"${System.currentTimeMillis()}","msg":{}}
            """.trimIndent()+Config.MESSAGE_TAIL_SEPARATE
                val repBytes = msg.toByteArray()
                val repPack = DatagramPacket(repBytes, repBytes.size)
                repPack.port = UDP_PORT
                repPack.address = InetAddress.getByName(UDP_HOST_NAME);
                if (udpServer == null || udpServer!!.isClosed) {
                    return@Runnable
                }
                udpServer?.send(repPack)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        })
    }
    private fun clearBytes(bytes:ByteArray){
        for (i in 0..bytes.size-1) {
            bytes[i] = 0
        }
    }

    /**
     * Clearing the handler first cancels an earlier pending stop, so repeated calls extend the
     * window to five seconds from the latest call.
     */
    fun startSearchDevices() {
        bgHandler.removeCallbacksAndMessages(null)
        stopTime = System.currentTimeMillis() + 5000
        this.isRunUdpServer = true
        handCheck()
        bgHandler.postDelayed({ stopSearchDevices() }, 5000)
        sendBroadcast()
    }

    fun stopSearchDevices() {
        this.isRunUdpServer = false
        udpServer?.close()
    }

    /**
     * Starts the thread on first use; later calls wake the thread if it is parked between search
     * windows.
     */
    private fun handCheck() {
        if (!this.isAlive) {
            start()
        }
        udpServerLock.lock()
        searchPending = true
        condition.signal()// 唤醒一个waiting
        udpServerLock.unlock()
    }

    fun removeDeviceLanCache(deviceId: String?) {
        udpWifiDeviceById.remove(deviceId)
        var ip :String? = null
        // If several cached entries share the id, the last one iterated decides which IP entry is
        // removed.
        udpWifiDeviceByIp.entries.forEach {
            if (it.value.did == deviceId) {
                ip = it.value.ip
            }
        }
        udpWifiDeviceByIp.remove(ip)
    }

    fun isLocalhostOnline(deviceId:String?):Boolean{
        // Reflects only replies received since the last network change, because the listener in
        // init clears the caches.
        return udpWifiDeviceById[deviceId] != null
    }
}
