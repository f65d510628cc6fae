/*
 * Holds mutable app-wide settings; APP_OPEN_TIME is fixed when this object is first accessed, not
 * at process start.
 */
package com.mivirix.common

/**
 * <p>全局配置</p>
 */
object Config {
    //app open time
    val APP_OPEN_TIME = System.currentTimeMillis()

    var COZYLIFE_TCP_ADDRESS = "203.0.113.10"
    var COZYLIFE_TCP_PORT = BuildConfig.COZYLIFE_TCP_PORT
    var TCP_GLOAL_CONNECT_TIMEOUT = 1000
    var MESSAGE_TAIL_SEPARATE = "\r\n"

    var PING_ADDRESS = "www.baidu.com"
}
