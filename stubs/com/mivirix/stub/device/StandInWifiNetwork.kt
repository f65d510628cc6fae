// Stand-in for the Wi-Fi devices of a LAN, on loopback: one UDP socket (at the address the app's
// broadcast setting, UdpConstant.UDP_BOARDCAST_ADDRESS, points at) answers the LAN search (cmd 0) with
// one datagram per device, and each device listens for TCP control on its own loopback address
// (127.0.0.N) at WIFI_TCP_PORT: one JSON object per line ending \r\n, {"cmd","pv","sn","msg"}. Attribute "1"
// is the power switch: any non-zero value turns the device on and it reports 1; 0 turns it off.
package com.mivirix.stub.device

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.mivirix.common.BuildConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** A Wi-Fi device: cmd 0 info, 1 configuration (res 0), 2 query, 3 set, 5 OTA, 21 sub-devices. */
class StandInWifiDevice(val did: String, val ip: String, val pid: String, val mac: String = "aabbccddeeff",
                        /** The address it reports (a device on its own hotspot says 192.168.4.1). */
                        private val shownIp: String = ip) {
    /** Attribute id -> value; "1" is the power (0 off, 1 on). */
    val attributes = JSONObject(true).fluentPut("1", 0)
    /** Sub-devices (of a gateway): {pid, id, online}. */
    val subDevices = JSONArray()
    /** The last configuration (cmd 1 msg) received. */
    @Volatile var configuration: JSONObject? = null
    /** Called with each configuration (cmd 1 msg: token, ssid, pwd, ...), as the device then joins the cloud. */
    @Volatile var onConfigured: ((JSONObject) -> Unit)? = null
    /** The firmware version; an OTA (cmd 5 msg {url, fsize, sv}) reports progress sch 1..5 and takes sv. */
    @Volatile var firmware = "1.0.0"
    /** Every line received, for tests. */
    val received = CopyOnWriteArrayList<String>()
    private var server: ServerSocket? = null

    fun info(): JSONObject = JSONObject(true).fluentPut("did", did).fluentPut("ip", shownIp).fluentPut("pid", pid).fluentPut("mac", mac)
        .fluentPut("sv", firmware).fluentPut("hv", "1.0.0").fluentPut("dtp", "01").fluentPut("rssi", -40)

    fun start(port: Int = BuildConfig.WIFI_TCP_PORT) = apply {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName(ip), port))
        server = s
        Thread({
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: Exception) { break }
                Thread({ serve(client) }, "StandInWifi-$did").apply { isDaemon = true }.start()
            }
        }, "StandInWifiAccept-$did").apply { isDaemon = true }.start()
    }

    fun stop() {
        server?.close()
    }

    private fun serve(client: Socket) = client.use {
        val reader = it.getInputStream().bufferedReader()
        val out = it.getOutputStream()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isBlank()) continue
            received += line
            val request = try { JSON.parseObject(line) } catch (e: Exception) { null } ?: continue
            val replies = if (request.getIntValue("cmd") == 5) ota(request) else listOfNotNull(answer(request))
            synchronized(out) {
                replies.forEach { r -> out.write((r.toJSONString() + "\r\n").toByteArray()) }
                out.flush()
            }
        }
    }

    @Synchronized
    fun answer(request: JSONObject): JSONObject? {
        val cmd = request.getIntValue("cmd")
        val msg = request.getJSONObject("msg") ?: JSONObject()
        val reply = when (cmd) {
            0 -> info()
            1 -> {
                configuration = msg
                onConfigured?.invoke(msg)
                JSONObject().fluentPut("res", 0)
            }
            2 -> state(msg.getJSONArray("attr"))
            3 -> {
                val data = msg.getJSONObject("data") ?: JSONObject()
                data.forEach { (k, v) -> attributes[k] = if (k != "1") v else if (data.getIntValue(k) == 0) 0 else 1 }
                state(JSONArray(data.keys.map { it.toInt() }))
            }
            5 -> JSONObject().fluentPut("sch", 100)
            21 -> JSONObject().fluentPut("devices", subDevices)
            else -> return null
        }
        return JSONObject(true).fluentPut("cmd", cmd).fluentPut("pv", 0).fluentPut("sn", request.getString("sn"))
            .fluentPut("did", did).fluentPut("msg", reply)
    }

    private fun ota(request: JSONObject): List<JSONObject> {
        firmware = request.getJSONObject("msg")?.getString("sv") ?: firmware
        return (1..5).map { JSONObject(true).fluentPut("cmd", 5).fluentPut("pv", 0).fluentPut("sn", request.getString("sn"))
            .fluentPut("did", did).fluentPut("msg", JSONObject().fluentPut("sch", it)) }
    }

    /** {"attr":[ids],"data":{id:value}}; attribute 0 (or none) asks for all. */
    private fun state(ids: JSONArray?): JSONObject {
        val all = ids == null || ids.isEmpty() || ids.contains(0)
        val data = JSONObject(true)
        attributes.forEach { (k, v) -> if (all || ids!!.contains(k.toInt())) data[k] = v }
        return JSONObject(true).fluentPut("attr", JSONArray(data.keys.map { it.toInt() })).fluentPut("data", data)
    }
}

/** The LAN: answers searches sent to [address]:[port] for every device in [devices]. */
class StandInWifiNetwork(private val address: String = "127.0.0.1", private val port: Int = BuildConfig.UDP_BOARDCAST_PORT) {
    val devices = CopyOnWriteArrayList<StandInWifiDevice>()
    private var socket: DatagramSocket? = null

    fun start() = apply {
        val s = DatagramSocket(null)
        s.reuseAddress = true
        s.bind(InetSocketAddress(InetAddress.getByName(address), port))
        socket = s
        Thread({
            val buffer = ByteArray(2048)
            while (!s.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { s.receive(packet) } catch (e: Exception) { break }
                val request = try {
                    JSON.parseObject(String(packet.data, 0, packet.length).substringBefore("\r\n"))
                } catch (e: Exception) { null } ?: continue
                if (request.getIntValue("cmd") != 0) continue
                devices.forEach { device ->
                    val reply = (device.answer(request)!!.toJSONString() + "\r\n").toByteArray()
                    s.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }, "StandInWifiNetwork").apply { isDaemon = true }.start()
    }

    fun stop() {
        socket?.close()
        devices.forEach { it.stop() }
    }
}
