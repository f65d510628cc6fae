// Stand-in for the cloud TCP relay (Config.COZYLIFE_TCP_ADDRESS:COZYLIFE_TCP_PORT), on loopback. The app
// writes one JSON line per message ending \r\n, {"type":"publish","did","uid","sn","message":"<device
// command>"}; the relay hands the command to the device "did" (a stand-in Wi-Fi device) and writes its
// answer back as {"did","sn","online":1,"message":"<answer>"}, keeping the device's state in CloudState.
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.mivirix.stub.device.StandInWifiDevice
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class CloudRelay(private val state: CloudState, private val devices: () -> List<StandInWifiDevice>) {
    /** Every line received, for tests. */
    val received = CopyOnWriteArrayList<String>()
    private var server: ServerSocket? = null

    init {
        state.onControl = { did, data -> devices().find { it.did == did }?.answer(JSONObject().fluentPut("cmd", 3).fluentPut("msg", JSONObject().fluentPut("data", data))) }
    }

    /** Listens on 127.0.0.1 (any free port) and gives "127.0.0.1:port", the app's "__debug_relay" setting. */
    fun start(): String {
        val s = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = s
        Thread({
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: Exception) { break }
                Thread({
                    client.use {
                        val out = it.getOutputStream()
                        it.getInputStream().bufferedReader().lineSequence().filter { l -> l.isNotBlank() }.forEach { line ->
                            received += line
                            val reply = try { answer(JSON.parseObject(line)) } catch (e: Exception) { null }
                            if (reply != null) synchronized(out) { out.write((reply.toJSONString() + "\r\n").toByteArray()); out.flush() }
                        }
                    }
                }, "CloudRelay-client").apply { isDaemon = true }.start()
            }
        }, "CloudRelay").apply { isDaemon = true }.start()
        return "127.0.0.1:${s.localPort}"
    }

    fun stop() {
        server?.close()
    }

    private fun answer(publish: JSONObject): JSONObject? {
        val did = publish.getString("did") ?: return null
        val device = devices().find { it.did == did } ?: return null
        val reply = device.answer(JSON.parseObject(publish.getString("message"))) ?: return null
        synchronized(state) { state.deviceStates.getOrPut(did) { JSONObject() }.fluentPut("online", true).putAll(device.attributes) }
        return JSONObject(true).fluentPut("did", did).fluentPut("sn", publish.getString("sn")).fluentPut("online", 1)
            .fluentPut("message", reply.toJSONString())
    }
}
