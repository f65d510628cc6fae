package com.mivirix.net.lan.tcp

/** Bytes read from a socket that do not yet end a message: bytes[0, length). */
class SocketBuffer(var bytes: ByteArray, var length: Int)
