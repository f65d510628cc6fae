/*
 * Common base for command results, with command, length and result code as nullable Ints.
 */
package com.mivirix.net.lan.ble.pojo

/**
 * 命令结果基类
 */
open  class BleCmdResult{
    var cmd :Int? = null
    var len :Int? = null
    var res :Int? = null
}
