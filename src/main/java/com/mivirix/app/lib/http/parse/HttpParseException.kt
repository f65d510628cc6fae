package com.mivirix.app.lib.http.parse

import okhttp3.Response
import rxhttp.wrapper.exception.ParseException

/** A cloud answer that is no success: [code] is its ret ("-2000000" when unreadable), [httpCode] the HTTP status. */
class HttpParseException(
    val code: String, msg: String, response: Response, val httpCode: Int, cause: Throwable? = null,
) : ParseException(code, msg, response, cause)
