/*
 * Thrown for a bad BLE frame, and it keeps the offending hex text in cmdOrder.
 */
package com.mivirix.net.lan.ble.parser

class CRC8VerifyException(var cmdOrder:String,msg: String="") : IllegalStateException(msg)
