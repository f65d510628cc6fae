package com.mivirix.net.lan.ble.parser

/**
 * <p> ClassName:包名.BlePackageOrderConfusionExecption.kt
 * <p> Description: ble包错乱异常
 */
class BlePackageOrderConfusionExecption(message: String) : Exception(message)
