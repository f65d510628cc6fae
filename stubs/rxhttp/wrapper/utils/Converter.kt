// Stand-in for RxHttp's Response.convert (rxhttp.wrapper.utils): reads the body as JSON of the given type
// with fastjson.
package rxhttp.wrapper.utils

import com.alibaba.fastjson.JSON
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

@Throws(IOException::class)
fun <R> Response.convert(type: Type): R {
    if (!isSuccessful) throw IOException("HTTP $code ${request.url}")
    return JSON.parseObject<R>(body?.string() ?: throw IOException("no body"), type)
}
