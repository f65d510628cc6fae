// Stand-in for RxHttp's ParseException (rxhttp.wrapper.exception): a response that could not give a result.
package rxhttp.wrapper.exception

import okhttp3.Response
import java.io.IOException

open class ParseException @JvmOverloads constructor(
    val errorCode: String,
    message: String?,
    val response: Response? = null,
    cause: Throwable? = null,
) : IOException(message, cause)
