/*
 * Attaches per-socket state to Socket through extension properties backed by top-level maps keyed
 * by the socket's hashCode.
 */
package com.mivirix.net.lan.tcp

import java.net.Socket

val bufferMap = hashMapOf<Int, SocketBuffer>()

private val socketTimes:MutableMap<Int,Long> by lazy {
    mutableMapOf()
}
var Socket.lastSendMessageTime:Long
    set(value) {
        socketTimes[hashCode()] = value
    }
    get() {
        return socketTimes[hashCode()]?:0
    }
var Socket.extbuffer:SocketBuffer
    set(value) {
        bufferMap[hashCode()] = value
    }
    get() {
        if(bufferMap[hashCode()] == null){
            // Creates a 2048-byte buffer on first read, so the getter never returns null.
            bufferMap[hashCode()] = SocketBuffer(ByteArray(2048),0)
        }
        return bufferMap[hashCode()]!!
    }
