package com.mivirix.net.lan.ble.message

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.mivirix.net.lan.ble.pojo.BlePackage
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/** A lock message written again, up to [retryCount] more times, while the device does not answer. */
class BleRetryMessage(blePackages: List<BlePackage>, device: BleDevice?, cmd: Int = -1, private val retryCount: Int = 2) :
    BleLockMessage(blePackages, device, cmd) {

    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        for (i in 0..retryCount) {
            if (device?.isConnected != true) return
            if (awaitAnswer(device) { writeFrames(device, frames(), serviceUuid, chacUuid) }) return
        }
    }
}
