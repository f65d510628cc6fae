// Stand-in for RxHttp's coroutine API (rxhttp.IAwait and its extensions, and what rxhttp-compiler would
// generate for this project: toResponse through its ResponseParse). Requests run on OkHttp.
package rxhttp

import com.mivirix.app.lib.http.parse.ResponseParse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import rxhttp.wrapper.param.RxHttp
import java.io.File

/** A request (or a step on one) that runs when awaited. */
interface IAwait<T> {
    suspend fun await(): T
}

/** Same as the member; lets `import rxhttp.await` resolve. */
suspend fun <T> IAwait<T>.await(): T = await()

/** Awaits again on failure, at most [times] more times. */
fun <T> IAwait<T>.retry(times: Long): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T {
        var left = times
        while (true) {
            try {
                return this@retry.await()
            } catch (e: Throwable) {
                if (e is CancellationException || left-- <= 0) throw e
            }
        }
    }
}

/** Gives [map]'s value in place of a failure. */
fun <T> IAwait<T>.onErrorReturn(map: suspend (Throwable) -> T): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = try {
        this@onErrorReturn.await()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        map(e)
    }
}

/** Starts awaiting at once in [scope]. */
fun <T> IAwait<T>.async(scope: CoroutineScope): Deferred<T> = scope.async { this@async.await() }

/** The body as text. */
fun RxHttp.toStr(): IAwait<String> = toAwait { it.body?.string() ?: "" }

/** Writes the body to [path] and gives the path. */
fun RxHttp.toDownload(path: String): IAwait<String> = toAwait { response ->
    val file = File(path)
    file.parentFile?.mkdirs()
    response.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    path
}

/** The `info` of the `{ret, desc, info}` envelope, read by the project's ResponseParse. */
inline fun <reified T> RxHttp.toResponse(): IAwait<T> {
    val parser = object : ResponseParse<T>() {}
    return toAwait { parser.onParse(it) }
}

/** Where the OkHttp client comes from. */
object RxHttpPlugins {
    @Volatile
    var client: OkHttpClient = OkHttpClient()
        private set

    @JvmStatic
    fun init(okHttpClient: OkHttpClient): RxHttpPlugins = apply { client = okHttpClient }
}
