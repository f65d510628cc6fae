/*
 * Base for third-party devices that keeps its own online flag, starting at 1 until set otherwise,
 * and turns OTA, power on/off and RSSI requests into no-ops.
 */
package com.mivirix.net.device.impl.third

import com.mivirix.net.device.abs.Device

/**
 * 第三方通用设备
 */
abstract class ThirdDevice: Device() {
    /** 当前设备在线状态检测 | 主动 */
    private var checkOnline = 1
    override fun setCheckOnline(checkOnline: Int) {
        this.checkOnline = checkOnline
    }
    override fun getCheckOnline(): Int = checkOnline

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) = Unit

    override fun letDeviceOn() = Unit

    override fun letDeviceOff() = Unit

    override fun getRssi(rssiCallback: (Int?) -> Unit) = Unit

}
