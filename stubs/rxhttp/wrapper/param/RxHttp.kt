// Stand-in for the RxHttp class that rxhttp-compiler generates: builds a GET, HEAD or JSON POST on the
// project's default domain (HttpConfig.DOHOME_DOMAIN) or its "Dns" domain, and sends it with OkHttp.
package rxhttp.wrapper.param

import com.alibaba.fastjson.JSON
import com.mivirix.app.lib.http.HttpConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rxhttp.IAwait
import rxhttp.RxHttpPlugins

class RxHttp private constructor(private val method: String, private val url: String?) {
    private val params = LinkedHashMap<String, Any?>()
    private var domain: String? = null

    fun add(key: String, value: Any?) = apply { params[key] = value }

    fun addAll(map: Map<String, *>) = apply { params.putAll(map) }

    /** Sends a relative url to HttpConfig.DOHOME_DNS_DOMAIN instead of the default domain. */
    fun setDomainToDnsIfAbsent() = apply { domain = HttpConfig.DOHOME_DNS_DOMAIN }

    fun buildRequest(): Request {
        val path = requireNotNull(url) { "url is null" }
        val full = if (path.startsWith("http://") || path.startsWith("https://")) path
        else (domain ?: HttpConfig.DOHOME_DOMAIN).trimEnd('/') + "/" + path.trimStart('/')
        if (method == "POST") {
            val body = JSON.toJSONString(params).toRequestBody("application/json; charset=utf-8".toMediaType())
            return Request.Builder().url(full).post(body).build()
        }
        val builder = full.toHttpUrl().newBuilder()
        params.forEach { (k, v) ->
            if (v != null) builder.addQueryParameter(k, if (v is CharSequence || v is Number || v is Boolean) v.toString() else JSON.toJSONString(v))
        }
        return Request.Builder().url(builder.build()).method(method, null).build()
    }

    /** Sends the request when awaited, on the IO dispatcher, and reads the response with [parse]. */
    fun <T> toAwait(parse: (Response) -> T): IAwait<T> = object : IAwait<T> {
        override suspend fun await(): T = withContext(Dispatchers.IO) {
            RxHttpPlugins.client.newCall(buildRequest()).execute().use(parse)
        }
    }

    companion object {
        @JvmStatic
        fun get(url: String?) = RxHttp("GET", url)

        @JvmStatic
        fun head(url: String?) = RxHttp("HEAD", url)

        @JvmStatic
        fun postJson(url: String?) = RxHttp("POST", url)
    }
}
