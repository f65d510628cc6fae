// Stand-in for the cloud HTTP API (the paths of HttpConfig, as HttpModel calls them): a plain server on
// loopback, its state in memory (CloudState), answering each request from what was sent in the
// {ret, desc, info} envelope that ResponseParse reads ("1" success, "9" token rejected, else an error).
package com.mivirix.stub.cloud

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A refused request: [ret] goes out as the envelope's ret, the message as its desc. */
class CloudError(val ret: String, desc: String) : RuntimeException(desc)

internal fun fail(desc: String, ret: String = "0"): Nothing = throw CloudError(ret, desc)

/** One request: its query and JSON body parameters together, and the user its `token` names. */
class Req(val p: JSONObject, val user: JSONObject?) {
    fun str(key: String): String? = p.getString(key)?.takeIf { it.isNotEmpty() }
    fun need(key: String): String = str(key) ?: fail("$key is missing")
    fun ids(key: String): List<String> = p.getJSONArray(key)?.map { it.toString() } ?: emptyList()
    val me: JSONObject get() = user ?: fail("token invalid, please log in again", "9")
    val uid: Long get() = me.getLongValue("uid")
}

class CloudServer(val state: CloudState = CloudState()) {
    private var http: HttpServer? = null
    private val routes = HashMap<String, Pair<Boolean, (Req) -> Any?>>()

    init {
        accountRoutes()
        homeRoutes()
        controlRoutes()
    }

    /** [fn] answers [method] [path]; with [auth] a request without a known token gets ret "9". */
    internal fun route(method: String, path: String, auth: Boolean = true, fn: (Req) -> Any?) {
        routes["$method $path"] = auth to fn
    }

    /** Listens on 127.0.0.1:[port] (0: any free port) and gives the port bound. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        http = server
        state.started("http://127.0.0.1:${server.address.port}")
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/static/avatar/")) {
            val image = synchronized(state) { state.avatars[path.substringAfterLast('/').toLongOrNull()] }
            return send(ex, if (image == null) 404 else 200, image ?: ByteArray(0), "image/png")
        }
        if (path.startsWith("/static/files/")) {
            val file = synchronized(state) { state.files[path.substringAfterLast('/')] }
            return send(ex, if (file == null) 404 else 200, file ?: ByteArray(0), "application/octet-stream")
        }
        val route = routes["${ex.requestMethod} $path"] ?: return send(ex, 404, "no such endpoint".toByteArray(), "text/plain")
        val p = JSONObject()
        ex.requestURI.rawQuery?.split('&')?.forEach {
            if (!it.contains('=')) return@forEach
            val k = dec(it.substringBefore('='))
            if (k.endsWith("[]")) (p.getJSONArray(k) ?: JSONArray().also { a -> p[k] = a }).add(dec(it.substringAfter('=')))
            else p[k] = dec(it.substringAfter('='))
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) p.putAll(JSON.parseObject(body))
        val answer = JSONObject()
        try {
            synchronized(state) {
                val req = Req(p, state.userOf(p.getString("token")))
                if (route.first) req.me
                answer["info"] = route.second(req) ?: JSONObject()
            }
            answer["ret"] = "1"
            answer["desc"] = "success"
        } catch (e: CloudError) {
            answer["ret"] = e.ret
            answer["desc"] = e.message
        } catch (e: RuntimeException) {
            answer["ret"] = "0"
            answer["desc"] = "bad request: $e"
        }
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
        send(ex, 200, answer.toJSONString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }
}
