/*
 * Each TcpSender thread takes its queued messages one at a time. It writes each as a line ended by
 * Config.MESSAGE_TAIL_SEPARATE to the socket TcpSocketManage gives for its address and port.
 * Building a sender installs TcpReader, which gives every socket reported through
 * SocketCreateManager a reader thread. That thread splits incoming bytes at the same separator and
 * passes each non-blank line to TcpMessageListeners: first to the listeners of its ip:port, then,
 * if it parses as JSON, to the relay or device listeners. A write failure and a reader's end both
 * release the socket under the same ip:port key.
 */
package com.mivirix.net.lan.tcp

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.Config
import com.mivirix.net.api.NetApi
import com.mivirix.net.device.DeviceManage
import com.mivirix.net.device.abs.Device
import com.mivirix.net.device.abs.TcpLocalhostAction
import com.mivirix.net.lan.tcp.message.NetTcpMessage
import com.mivirix.net.lan.tcp.message.TcpMessage
import com.mivirix.net.lan.tcp.message.WifiTcpMessage
import com.mivirix.net.lan.tcp.status.SocketCreateManager
import java.io.IOException
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue

/**
 * Sends queued messages, one line each, over the pooled socket to the message's address, in order.
 * A socket found broken is dropped and the line is sent once more on a new one.
 */
abstract class TcpSender<M : TcpMessage>(name: String) : Thread(name) {
    /**
     * Unbounded, so sendMessage never blocks; messages wait here until the thread has been
     * started.
     */
    private val queue = LinkedBlockingQueue<M>()

    init {
        isDaemon = true
        TcpReader.install()
    }

    fun sendMessage(message: M) {
        queue.offer(message)
    }

    fun clearAllMessage() = queue.clear()

    /**
     * A failing message is printed and skipped and the loop goes on. The daemon flag lets the
     * process end while this thread waits in take.
     */
    override fun run() {
        while (true) {
            val message = queue.take()
            try {
                send(message, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun send(message: M, retry: Boolean) {
        val ip = TcpConstant.resolve(message.tcpAddress)
        TcpSocketManage.getSocket(ip, message.tcpPort, { socket ->
            try {
                // Locking the socket keeps two writers from interleaving the bytes of their lines.
                synchronized(socket) {
                    socket.getOutputStream().apply {
                        write((message.data + Config.MESSAGE_TAIL_SEPARATE).toByteArray())
                        flush()
                    }
                }
                socket.lastSendMessageTime = System.currentTimeMillis()
                message.sendSuccess?.invoke()
            } catch (e: IOException) {
                TcpSocketManage.releaseConnect("$ip:${message.tcpPort}")
                // A broken pooled socket is released and the line is tried once more on a fresh
                // one; a second failure drops the message.
                if (retry) send(message, false) else e.printStackTrace()
            }
        }, { it.printStackTrace() })
    }
}

/** To Wi-Fi devices on the LAN. */
class WifiTcpSender : TcpSender<WifiTcpMessage>("WifiTcpSender")

/** To the cloud relay. */
class NetTcpSender : TcpSender<NetTcpMessage>("NetTcpSender")

/** Reads the lines that come back on every socket TcpSocketManage opens, and hands them out. */
object TcpReader {
    private var installed = false

    @Synchronized
    fun install() {
        // @Synchronized makes the check and the set one step, so two senders built at the same
        // time add only one listener.
        if (installed) return
        installed = true
        SocketCreateManager.mListener.add { ip, port, socket -> read(ip, port, socket) }
    }

    private fun read(ip: String, port: Int, socket: Socket) = Thread({
        try {
            val input = socket.getInputStream()
            val tail = Config.MESSAGE_TAIL_SEPARATE.toByteArray()
            while (true) {
                val buffer = socket.extbuffer
                // A full buffer is doubled, for example from 1024 bytes to 2048, so the read
                // always has room.
                if (buffer.length == buffer.bytes.size) buffer.bytes = buffer.bytes.copyOf(buffer.bytes.size * 2)
                val n = input.read(buffer.bytes, buffer.length, buffer.bytes.size - buffer.length)
                if (n < 0) break
                buffer.length += n
                var start = 0
                var i = 0
                // The scan stops tail.size - 1 bytes before the end, so a separator split across
                // two reads stays in the buffer and is matched after the next read.
                while (i <= buffer.length - tail.size) {
                    if (tail.indices.all { buffer.bytes[i + it] == tail[it] }) {
                        val line = String(buffer.bytes, start, i - start)
                        // one delivery at a time across sockets and the BLE results: listeners write plain maps
                        if (line.isNotBlank()) synchronized(NetApi) { TcpMessageListeners.onLine(ip, port, line) }
                        i += tail.size
                        start = i
                    } else i++
                }
                // Unconsumed bytes move to the front: with length 10 and start 7, three bytes
                // remain and length becomes 3.
                buffer.bytes.copyInto(buffer.bytes, 0, start, buffer.length)
                buffer.length -= start
            }
        } catch (e: IOException) {
            // the socket was closed
        } finally {
            // Runs on end of stream, on an IOException or on any other failure, releasing the
            // socket under the key the senders use.
            TcpSocketManage.releaseConnect("$ip:$port")
        }
    }, "TcpReader-$ip:$port").apply { isDaemon = true }.start()
}

/** The listeners NetApi registers for what comes back over TCP. */
object TcpMessageListeners {
    val wifi: MutableMap<String?, MutableSet<(JSONObject, Device) -> Unit>> = Collections.synchronizedMap(HashMap())
    val server: MutableMap<String?, MutableSet<(MutableMap<String, String>, Device) -> Unit>> = Collections.synchronizedMap(HashMap())
    val serverAll = CopyOnWriteArraySet<(Map<String, String>) -> Unit>()
    val socket: MutableMap<String, MutableSet<(String, String, Int) -> Unit>> = Collections.synchronizedMap(HashMap())

    fun onLine(ip: String, port: Int, line: String) {
        socket["$ip:$port"]?.toList()?.forEach { it(line, ip, port) }
        // A line that fails to parse reaches only the socket listeners above.
        val json = try { JSON.parseObject(line) } catch (e: Exception) { null } ?: return
        if (ip == Config.COZYLIFE_TCP_ADDRESS && port == Config.COZYLIFE_TCP_PORT) onServer(json) else onWifi(ip, json)
    }

    /** The relay's message: every entry as text; "did" names the device. */
    private fun onServer(json: JSONObject) {
        // Non-string values become JSON text: {"did":"a","attr":[1]} maps attr to "[1]".
        val map = json.entries.associate { (k, v) -> k to (v as? String ?: JSON.toJSONString(v)) }.toMutableMap()
        serverAll.toList().forEach { it(map) }
        val did = map["did"] ?: return
        val device = DeviceManage.findDeviceById(did) ?: return
        server[did]?.toList()?.forEach { it(map, device) }
    }

    /** A device's answer: from the device at [ip], or from its sub-device "sub_id". */
    private fun onWifi(ip: String, json: JSONObject) {
        // sub_id wins over did. If neither names a known device, the message goes to the first
        // TcpLocalhostAction at this address whose id has no underscore or is null.
        val id = json.getString("sub_id") ?: json.getString("did")
        val device = id?.let { DeviceManage.findDeviceById(it) }
            ?: DeviceManage.allDevice.firstOrNull {
                it is TcpLocalhostAction && it.localhostTcpIpAddress == ip && it.deviceId?.contains("_") != true
            } ?: return
        wifi[device.deviceId]?.toList()?.forEach { it(json, device) }
    }
}
