package com.mivirix.common.utils

import android.os.Handler
import android.os.HandlerThread

/**
 * <p>后台线程Handler</p>
 */
object BgHandler {
    /** The shared background handler. */
    val handler: Handler by lazy { newHandler }

    /** A handler on a background thread of its own. */
    val newHandler: Handler
        get() = Handler(HandlerThread("BgHandler").apply { start() }.looper)
}
