/*
 * A single named HandlerThread whose lazily created Handler posts work to that thread's looper.
 */
package com.mivirix.net.lan.ble

import android.os.Handler
import android.os.HandlerThread

/**
 * 执行蓝牙连接操作的单个后台线程
 */
object BleThreadConnectThread : HandlerThread("BleConnectThread") {
    val handler by lazy { Handler(looper) }
}
